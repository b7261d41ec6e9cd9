/*
 * Holds one queued API call together with the listener that should receive its result, so that
 * RequestManager can send it later or fail it.
 */
package cn.bmob.minisdk.requestmanager;

import cn.bmob.minisdk.listener.XListener;

class PendingRequest {
	private ApiRequest request;
	private XListener listener;

	public PendingRequest(ApiRequest request, XListener listener) {
		this.request = request;
		this.listener = listener;
	}

	public ApiRequest getRequest() {
		return request;
	}

	public void setRequest(ApiRequest request) {
		this.request = request;
	}

	public XListener getListener() {
		return listener;
	}

	public void setListener(XListener listener) {
		this.listener = listener;
	}

}
