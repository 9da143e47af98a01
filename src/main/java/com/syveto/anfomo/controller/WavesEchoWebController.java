/*
 * Fetches the full echo index in one request and turns the JSON array reply into Echo objects for
 * a WavesWebControllerCallback, which also receives failures through showErrorToUser.
 */
package com.syveto.anfomo.controller;

import android.content.Context;

import com.syveto.anfomo.R;
import com.syveto.anfomo.model.Echo;

import java.util.ArrayList;
import java.util.List;

import net.knuckleheads.khtoolbox.webservices.requests.KHInternetRequest;
import net.knuckleheads.khtoolbox.webservices.requests.KHInternetRequestController;

import org.json.JSONArray;
import org.json.JSONObject;

class WavesEchoWebController extends BatchedWebController {

    private WavesWebControllerCallback _callback;

    public WavesEchoWebController(Context context,
                                  WavesWebControllerCallback callback,
                                  String fomoToken){
        super(context,fomoToken);
        _genericErrorMessage = context.getResources().getString(R.string.echo_download_error);
        _callback = callback;
    }

    @Override
    protected void showError(String errorMessage) {
        _callback.showErrorToUser(errorMessage);
    }

    public void initiateRequestForEchoIndex(){
        // The batch headers from the base class go with the index request.
        KHInternetRequest request = getRequestForEchoIndex(getBatchHeaders());
        KHInternetRequestController.getInstance().addRequest(request);
    }



    @Override
    protected void handleStringResponse(String response) {
        try {
            // The reply must be a JSON array of echo objects, and an empty array passes an empty
            // list to the callback. One malformed element drops the whole batch into handleError.
            // Because handleEchoes is called inside the try, an exception thrown by the callback
            // ends up in handleError too.
            JSONArray jArray = new JSONArray(response);
            List<Echo> echoes = new ArrayList<>();
            for (int i=0 ; i < jArray.length() ; i++){
                JSONObject jObj = jArray.getJSONObject(i);
                echoes.add(new Echo(jObj));
            }
            _callback.handleEchoes(echoes);
        } catch (Exception e){
            handleError(e.getMessage());
        }

    }

    @Override
    protected String getControllerName() {
        return WavesEchoWebController.class.getSimpleName();
    }

    public interface WavesWebControllerCallback extends WebControllerBase.ShowErrorInterface{
        void handleEchoes(List<Echo> echoes);
    }
}
