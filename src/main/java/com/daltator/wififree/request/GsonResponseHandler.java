package com.daltator.wififree.request;

import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * Response handler that maps the body onto the class given to the constructor and passes the
 * result to onSuccess(Object).
 */
public abstract class GsonResponseHandler extends AsyncHttpResponseHandler
{

	// Result class
	private  Class<?> entityClass;

	
	public GsonResponseHandler(Class<?> resultClass)
	{
		entityClass = resultClass;
	}
	
	
	/**
	 * If the parser yields null, the trimmed text itself is returned, so onSuccess(Object) may
	 * receive a String instead of the entity class.
	 */
	private Object parseResponse(String response, Class<?> objectclass) throws JsonSyntaxException {
		
		String jsonString = response.trim();
		Object result;
		result = GSonParser.getJsonFromContent(jsonString,objectclass);
		if(result == null){
			result = jsonString;
		}
		return result;
	}
	
	

	/**
	 * Returns when request succeeds
	 * @param entity parsed object, or the trimmed response text if it could not be parsed
	 */
	public abstract void onSuccess(Object entity);
	/**
	 * Returns when request failed; both values are -1 on a transport failure
	 * @param httpStatus
	 * @param errorCode
	 */
	public abstract void onFailure(int httpStatus, int errorCode);
	
	public boolean childWillManageServerError(int errorCode, int status){
		return false;
	}
	
	@Override
	public void onSuccess(String content) {
    	
    	// Any exception from parsing or from the subclass's onSuccess is sent back to the library
    	// as a failure for this same response.
    	try {
    		Object obj = parseResponse(content, entityClass);
    		onSuccess(obj);
		} catch (Exception e) {
			this.sendFailureMessage(e, content);
			e.printStackTrace();
		}
    	

	}
	
	@Override
	public void onFailure(Throwable error, String content) {
	    // Transport failures carry no status or error code, so both values are reported as -1.
	    onFailure(-1,-1);
	}


}
