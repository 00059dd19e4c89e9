package com.renralia.joshige.cind.en.async;

/**
 * HTTP リクエストメソッド
 * 
 */
public enum RequestMethod {

	/** GET: parameters go in the query string */
	GET("GET"),

	/** POST: parameters go in the body */
	POST("POST");

	private final String methodName;

	RequestMethod(final String methodName) {
		this.methodName = methodName;
	}

	/**
	 * @return HttpURLConnection#setRequestMethod に渡す名前
	 */
	public String getMethodName() {
		return methodName;
	}
}
