// Stand-in for the WeChat open SDK's SendAuth (com.tencent.mm.sdk.modelmsg): sign-in through WeChat,
// which answers with a code for the app's server. Type 1.
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendAuth {
	public static final int TYPE = 1;

	private SendAuth() {
	}

	public static class Req extends BaseReq {
		public String scope;
		public String state;

		@Override
		public int getType() {
			return TYPE;
		}

		@Override
		public boolean checkArgs() {
			return scope != null && scope.length() > 0 && scope.length() <= 1024;
		}
	}

	public static class Resp extends BaseResp {
		public String code;
		public String state;

		@Override
		public int getType() {
			return TYPE;
		}

		@Override
		public void toBundle(Bundle bundle) {
			super.toBundle(bundle);
			bundle.putString("wx_auth_code", code);
			bundle.putString("wx_auth_state", state);
		}

		@Override
		public void fromBundle(Bundle bundle) {
			super.fromBundle(bundle);
			code = bundle.getString("wx_auth_code");
			state = bundle.getString("wx_auth_state");
		}
	}
}
