package com.qualeto.android.mimi.models.entities;

import com.qualeto.android.mimi.R;

/**
 * The emoticons of the emoticon panel, in panel order. In text an emoticon is stored as its
 * formatted id (its id between U+E000 and U+E001) and shown to the user by its name.
 */
public enum Emoticon {
	E1(1, R.drawable.e_1, "[微笑]"),
	E2(2, R.drawable.e_2, "[撇嘴]"),
	E3(3, R.drawable.e_3, "[色]"),
	E4(4, R.drawable.e_4, "[发呆]"),
	E5(5, R.drawable.e_5, "[得意]"),
	E6(6, R.drawable.e_6, "[流泪]"),
	E7(7, R.drawable.e_7, "[害羞]"),
	E8(8, R.drawable.e_8, "[闭嘴]"),
	E9(9, R.drawable.e_9, "[睡]"),
	E10(10, R.drawable.e_10, "[大哭]"),
	E11(11, R.drawable.e_11, "[尴尬]"),
	E12(12, R.drawable.e_12, "[发怒]"),
	E13(13, R.drawable.e_13, "[调皮]"),
	E14(14, R.drawable.e_14, "[呲牙]"),
	E15(15, R.drawable.e_15, "[惊讶]"),
	E16(16, R.drawable.e_16, "[难过]"),
	E17(17, R.drawable.e_17, "[酷]"),
	E18(18, R.drawable.e_18, "[冷汗]"),
	E19(19, R.drawable.e_19, "[抓狂]"),
	E20(20, R.drawable.e_20, "[吐]"),
	E21(21, R.drawable.e_21, "[偷笑]"),
	E22(22, R.drawable.e_22, "[可爱]"),
	E23(23, R.drawable.e_23, "[白眼]"),
	E24(24, R.drawable.e_24, "[傲慢]"),
	E25(25, R.drawable.e_25, "[饥饿]"),
	E26(26, R.drawable.e_26, "[困]"),
	E27(27, R.drawable.e_27, "[惊恐]"),
	E28(28, R.drawable.e_28, "[流汗]"),
	E29(29, R.drawable.e_29, "[憨笑]"),
	E30(30, R.drawable.e_30, "[大兵]"),
	E31(31, R.drawable.e_31, "[奋斗]"),
	E32(32, R.drawable.e_32, "[咒骂]"),
	E33(33, R.drawable.e_33, "[疑问]"),
	E34(34, R.drawable.e_34, "[嘘]"),
	E35(35, R.drawable.e_35, "[晕]"),
	E36(36, R.drawable.e_36, "[折磨]"),
	E37(37, R.drawable.e_37, "[衰]"),
	E38(38, R.drawable.e_38, "[骷髅]"),
	E39(39, R.drawable.e_39, "[敲打]"),
	E40(40, R.drawable.e_40, "[再见]"),
	E41(41, R.drawable.e_41, "[擦汗]"),
	E42(42, R.drawable.e_42, "[抠鼻]"),
	E43(43, R.drawable.e_43, "[鼓掌]"),
	E44(44, R.drawable.e_44, "[糗大了]"),
	E45(45, R.drawable.e_45, "[坏笑]"),
	E46(46, R.drawable.e_46, "[左哼哼]"),
	E47(47, R.drawable.e_47, "[右哼哼]"),
	E48(48, R.drawable.e_48, "[哈欠]"),
	E49(49, R.drawable.e_49, "[鄙视]"),
	E50(50, R.drawable.e_50, "[委屈]"),
	E51(51, R.drawable.e_51, "[快哭了]"),
	E52(52, R.drawable.e_52, "[阴险]"),
	E53(53, R.drawable.e_53, "[亲亲]"),
	E54(54, R.drawable.e_54, "[吓]"),
	E55(55, R.drawable.e_55, "[可怜]"),
	E56(56, R.drawable.e_56, "[菜刀]"),
	E57(57, R.drawable.e_57, "[西瓜]"),
	E58(58, R.drawable.e_58, "[啤酒]"),
	E59(59, R.drawable.e_59, "[篮球]"),
	E60(60, R.drawable.e_60, "[乒乓]");

	private int id;
	private int icon;
	private String emotionName;

	Emoticon(int id, int icon, String emotionName) {
		this.id = id;
		this.icon = icon;
		this.emotionName = emotionName;
	}

	public int id() {
		return id;
	}

	public int icon() {
		return icon;
	}

	public String emotionName() {
		return emotionName;
	}

	public String formattedId() {
		return "\uE000" + id + "\uE001";
	}
}
