/*
 * Keeps an in-memory list of echoes, backed by the database, and coordinates refreshing it from
 * the web and deleting entries. A sync runs initiateWebRequestForEchoes, then
 * WavesEchoWebController, then handleEchoes, which writes the batch into the database, reloads
 * _echoes and notifies the callback. Each delete response takes the same store, reload and notify
 * path through DeleteEchoController. Readers call getEchoesForType, which copies from _echoes, so
 * a database read or a completed request must happen first for it to return anything.
 */
package com.syveto.anfomo.controller;

import android.content.Context;

import com.syveto.anfomo.controller.database.WavesDatabaseController;
import com.syveto.anfomo.model.Device;
import com.syveto.anfomo.model.Echo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.knuckleheads.khtoolbox.webservices.requests.KHInternetRequest;
import net.knuckleheads.khtoolbox.webservices.requests.KHInternetRequestController;

import org.json.JSONObject;

public class WavesController implements WavesEchoWebController.WavesWebControllerCallback{

    private WavesEchoWebController _echoWebController;
    private WavesConnectionWebController _connectionWebController;
    private WavesDatabaseController _databaseController;
    /**
     * Its token is read when the delete controller is built and when the echo web controller is
     * first created; setDevice does not reach either of them once they exist.
     */
    private Device _device;

    /**
     * Snapshot of every stored echo. Each reload replaces the whole list rather than editing it,
     * and it stays empty until the first read.
     */
    private List<Echo> _echoes;
    private WavesControllerCallback _callback;

    private DeleteEchoController _deleteEchoController;

    public enum EchoType{ACTIVE_ECHOES,ALL_ECHOES};

    public WavesController(Context context,
                           WavesControllerCallback callback,
                           Device device){
        _databaseController = new WavesDatabaseController(context);
        _echoes = new ArrayList<>();
        _callback = callback;
        _device = device;
        _deleteEchoController = new DeleteEchoController(context,_device.getToken());
    }

    public void setDevice(Device dev){
        _device = dev;
    }

    public void readAllValuesFromDatabase(){
        readEchoesFromDatabase();
    }

    /**
     * Synchronized like processEcho, since delete responses re-read the list from their own threads.
     */
    public synchronized void readEchoesFromDatabase(){
        _echoes = _databaseController.getAllEchoes();
    }

    /**
     * Returns a fresh list, so callers may change it without touching _echoes. A type outside the
     * two branches, including null, yields an empty list, and active means not redeemed.
     */
    public List<Echo> getEchoesForType(EchoType type){

        List<Echo> echoes = new ArrayList<Echo>();

        if (type == EchoType.ALL_ECHOES){
            echoes.addAll(_echoes);
        }
        else if(type == EchoType.ACTIVE_ECHOES){
            for (Echo e : _echoes){
                if (!e.isRedeemed()){
                    echoes.add(e);
                }
            }
        }

        //sort newest first
        Comparator<Echo> mostRecentEchos = new Comparator<Echo>() {
            @Override
            public int compare(Echo lhs, Echo rhs) {
                // Negating the ascending comparison gives descending order: echoes created at 10
                // and 20 come out 20, then 10.
                return -lhs.getTimeCreated().compareTo(rhs.getTimeCreated());
            }
        };

        Collections.sort(echoes,mostRecentEchos);

        return echoes;

    }

    public void initiateWebRequestForEchoes(Context context){
        // Built once, on first use, with the device token current at that moment; later calls
        // reuse it and only queue a new index request.
        if (_echoWebController == null){
            _echoWebController = new WavesEchoWebController(context,this,_device.getToken());
        }
        _echoWebController.initiateRequestForEchoIndex();
    }

    @Override
    public void showErrorToUser(String errorMessage) {
        _callback.showErrorToUser(errorMessage);
    }

    @Override
    public void handleEchoes(List<Echo> echoes) {
        // Database first, then reload, then notify: the callback reads through getEchoesForType,
        // which only sees what readEchoesFromDatabase has loaded.
        _databaseController.processEchoesForInsertUpdateOrDelete(echoes);
        readEchoesFromDatabase();
        _callback.notifyOfEchoWebRequestComplete();
    }

    public void removeEchoes(List<Echo> echoes){
        // Queues one delete request per echo. Results arrive later in handleStringResponse, not
        // here; each one re-reads the list and notifies the callback.
        _deleteEchoController.initiateRequestForDeleteEchoes(echoes);
    }

    /**
     * Only the database write is under the lock. The reload that follows in handleStringResponse
     * takes the lock again separately, so another reload may run between the two.
     */
    private synchronized void processEcho(Echo echo){
        _databaseController.processEchoForInsertUpdateOrDelete(echo);
    }

    public interface WavesControllerCallback{
        void showErrorToUser(String errorMessage);
        void notifyOfEchoWebRequestComplete();
    }

    /**
     * Inner, non-static class, so its responses reach the outer _callback and the outer database
     * methods directly.
     */
    private class DeleteEchoController extends WebControllerBase{

        public DeleteEchoController(Context context, String fomoToken) {
            super(context, fomoToken);
        }

        @Override
        protected void showError(String errorMessage) {
            // The user is told the deletion failed.
            _callback.showErrorToUser(errorMessage);
        }

        public void initiateRequestForDeleteEchoes(List<Echo> echoes){
            for (Echo echo : echoes){
                // An empty list queues nothing, so no response and no callback follow.
                KHInternetRequest request = getRequestForDeleteEcho(echo.getId());
                KHInternetRequestController.getInstance().addRequest(request);
            }
        }

        @Override
        protected void handleStringResponse(String response) {
            // As after a sync, the list is re-read and the listener told. A response that fails to
            // parse goes to handleError, and the local echo stays as it was.
            try {
                JSONObject responseJSON = new JSONObject(response);
                // The reply is parsed as the updated echo. If it is flagged deleted, processEcho
                // removes its row; otherwise the echo is updated or inserted.
                Echo echo = new Echo(responseJSON);
                processEcho(echo);
                readEchoesFromDatabase();
                _callback.notifyOfEchoWebRequestComplete();
            } catch (Exception e){
                handleError(e.getMessage());
            }
        }

        @Override
        protected String getControllerName() {
            return DeleteEchoController.class.getSimpleName();
        }
    }
}
