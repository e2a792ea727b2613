/*
 * Callback pair for request results: either an error code with a message, or the response string.
 */
package dailyweather.forecast.weatherlive.network;

public interface ResponseListener {
    public void onRequestError(RequestType requestType, int errorCode, String errorMess);
    public void onRequestSuccess(RequestType requestType, String result);
}
