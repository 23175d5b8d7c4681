package com.valmelia.request;

/**
 * The backend's addresses. Each feed address ends in "?" and the callers append the query.
 */
public class Myurl {
	/** The backend, by default the stand-in server (stubs/server) on this machine. */
	public static String BASE_URL = "http://127.0.0.1:8080/";
	/** The area the nearby feed asks for. */
	public static String Area_id = "101";
	public static String shortVideoNearbyUrl = BASE_URL + "shortvideo/nearby?";
	public static String shortVideoRecommUrl = BASE_URL + "shortvideo/recommend?";
}
