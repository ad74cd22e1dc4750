/*
 * Sends a JSON body to a URL through the supplied OkHttpClient with POST or PUT and returns the
 * parsed JSON reply. makeHttpRequest picks makePostRequest or makePutRequest from the method
 * string. Each of those builds a request with an Accept: application/json header, runs it
 * synchronously and parses a 200 body into a JSONObject. Any other status becomes a
 * JSONParserException: build first tries to read a server error from the body, and otherwise the
 * offset HTTP status becomes the code. Network IOExceptions reach callers only as ERROR_NETWORK.
 */
package com.belvovio.ddna.controller.utils;

import com.belvovio.ddna.CrashHandler;
import com.belvovio.ddna.controller.exception.ErrorMessage;
import com.belvovio.ddna.controller.exception.InvalidCredentialsException;
import com.belvovio.ddna.controller.networking.responses.GenericResponse;
import com.belvovio.ddna.core.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {
	private static String LOG_TAG = "JSONParser";

	private OkHttpClient  httpClient;
	/**
	 * Holds the object returned by the most recent request and is shared by every call on this
	 * instance.
	 */
	private JSONObject result;

	public JSONParser(OkHttpClient httpClient){
		this.httpClient = httpClient;
	}

	public JSONObject makeHttpRequest(String url, String method, JSONObject jsonBody) throws JSONParserException, InvalidCredentialsException {
		Logger.debug("##### HttpRequest [" + method + "] url: " + url);
		try {
			// The comparison is case-sensitive, so "post" or "put" matches neither branch.
			if (method.equals("POST")) {
				result = makePostRequest(url, jsonBody);
			} else if (method.equals("PUT")) {
				result = makePutRequest(url, jsonBody);
			}
		} catch (IOException e) {
			// Only the message is logged, and the caller sees just the ERROR_NETWORK code.
			Logger.error(LOG_TAG, e.getMessage());
			throw new JSONParserException(ErrorMessage.ERROR_NETWORK);
		} catch (InvalidCredentialsException ex) {
			// The caught exception is replaced by a new one carrying INVALID_CREDENTIALS.
			ex.printStackTrace();
			throw new InvalidCredentialsException(InvalidCredentialsException.ERROR.INVALID_CREDENTIALS);
		}
		return result;
	}

	private JSONObject makePostRequest(String url, JSONObject jsonBody) throws JSONParserException, IOException, InvalidCredentialsException {
		RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonBody.toString());

		Request request = new Request.Builder()
				.url(url)
				.addHeader("Accept", "application/json")
				.post(body)
				.build();
		// execute blocks the calling thread until the response or an IOException arrives.
		Response response = httpClient.newCall(request).execute();
		int responseStatusCode = response.code();
		if (responseStatusCode == 200) {
			JSONObject jObj = null;
			String json = "";
            try {
                // string() reads the whole body into memory before JSON parsing.
                json = response.body().string();
				jObj = new JSONObject(json);
                return jObj;
            } catch (JSONException e) {
                // A 200 reply whose body is not a JSON object is logged and reported as
                // CLOUD_JSON_RESPONSE_ERROR.
                CrashHandler.logException(e);
				throw new JSONParserException(ErrorMessage.CLOUD_JSON_RESPONSE_ERROR);
            }
		} else {
			// When the body holds no extractable error, the status is offset instead: a 404 with a
			// plain-text body yields code 404 - 1342177280 = -1342176876.
			JSONParserException jsonException = JSONParserException.build(response.body().string());
			if (jsonException != null) {
				throw jsonException;
			} else {
				throw new JSONParserException((responseStatusCode - 1342177280));
			}
		}
	}

	private JSONObject makePutRequest(String url, JSONObject jsonBody) throws JSONParserException, IOException {
		Logger.debug("**** start put request");

		RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonBody.toString());

		Request request = new Request.Builder()
				.url(url)
				.addHeader("Accept", "application/json")
				.put(body)
				.build();
		Response response = httpClient.newCall(request).execute();
		int responseStatusCode = response.code();
		
		if(responseStatusCode == 200) {
			JSONObject jObj = null;
			String json = "";

            try {
                json = response.body().string();
                jObj = new JSONObject(json);
                return jObj;
            } catch (JSONException e) {
                CrashHandler.logException(e);
				throw new JSONParserException(ErrorMessage.CLOUD_JSON_RESPONSE_ERROR);
            }
		} else if(responseStatusCode == 204){
			return new JSONObject();
		}else {
			JSONParserException jsonException = JSONParserException.build(response.body().string());
			if(jsonException != null)
				throw jsonException;
			else
				throw new JSONParserException((responseStatusCode - 1342177280));
		}
	}

	/**
	 * The stored value is either an ErrorMessage constant or an HTTP or server code minus
	 * 1342177280.
	 */
	public static class JSONParserException extends Exception {
		private Integer code = 0;
		public JSONParserException(Integer code){
			this.code = code;
		}

		/**
		 * Returns null when the text is not a JSON object, so the caller falls back to the HTTP
		 * status.
		 */
		public static JSONParserException build(String response) throws JSONParserException {
			try {
				JSONObject jsonObject = new JSONObject(response);
				return build(jsonObject);
			} catch (JSONException e) {
				// not a JSON body: no error to extract
			}
			return null;
		}

		public static JSONParserException build(JSONObject json) throws JSONParserException{
			try {
				GsonBuilder builder = new GsonBuilder();
				Gson gson = builder.create();
				// Gson maps the JSON onto GenericResponse, whose error member carries errorCode
				// and code.
				GenericResponse oServerResponse = gson.fromJson(json.toString(), GenericResponse.class);
				if (oServerResponse.getError() != null) {
					// Example: errorCode 3 and code 2 give 3 - 1342177280 + 2 = -1342177275.
					return new JSONParserException(
							oServerResponse.getError().getErrorCode().intValue() - 1342177280 + oServerResponse.getError().getCode().intValue()
					);
				}
			} catch (Exception e) {
                // Any failure while mapping, such as a missing errorCode inside a present error,
                // is reported as CLOUD_JSON_RESPONSE_ERROR.
                throw new JSONParserException(ErrorMessage.CLOUD_JSON_RESPONSE_ERROR);
			}   
			// Null means the JSON had no error member.
			return null;
		}
		public Integer getCode() {
			return this.code;
		}
	}
}
