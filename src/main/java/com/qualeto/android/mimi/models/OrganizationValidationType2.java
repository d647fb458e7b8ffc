/*
 * Lists organization-validation requests, each pairing a URL path with a request method name. The
 * three validation steps share one path and differ only in name, as do the validation-type query.
 */
package com.qualeto.android.mimi.models;

public enum OrganizationValidationType2 {
	VALIDAITON_TYPES("organization/validation", "validationTypes"),//查询组织需要的验证类型(枚举)
	ADD_DOMAIN("organization/validation/email-domain-application", "addDomain"),//企业域名申请

	VALIDATE_POSITION("organization/validation", "position"),//职位认证
	VALIDATE_EMAIL("organization/validation", "email"),//邮箱认证
    VALIDATE_CODE("organization/validation", "email_code");//邮箱认证验证码
	
	private String path;// url路径
	private String name;// 请求方法名称

	OrganizationValidationType2(String path, String name) {
		this.path = path;
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

}
