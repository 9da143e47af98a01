package com.syveto.anfomo;

import static org.junit.Assert.fail;

import android.content.Context;

import com.syveto.anfomo.controller.WebControllerBase;
import com.syveto.anfomo.controller.user.CreateUserController;
import com.syveto.anfomo.model.CreateUser;
import com.syveto.anfomo.model.Device;
import com.syveto.anfomo.model.Echo;
import com.syveto.anfomo.model.Gender;

import net.knuckleheads.khtoolbox.webservices.requests.KHInternetRequest;
import net.knuckleheads.khtoolbox.webservices.requests.KHInternetRequestController;

import org.json.JSONObject;

/**
 * Server state for a test, made through the app's own request builders: a fresh account (signed up
 * and stored as sign-up stores it), echoes claimed as that user, social accounts added to it.
 */
class ServerSetup extends WebControllerBase {
    private volatile String _response, _error;

    ServerSetup(Context context, Device device) {
        super(context, device.getToken());
    }

    /** Signs up a new account with a unique email through CreateUserController and stores its device. */
    static Device signUp(Context context, String email, String password) {
        final boolean[] done = new boolean[1];
        final CreateUserController controller = new CreateUserController(context, new CreateUserController.CreateUserCallback() {
            public void wasUserCreatedSuccessfully(boolean wasCreated) { done[0] = true; }
            public void showErrorToUser(String message) { fail(message); }
        });
        controller.initiateAccountCreationRequest(new CreateUser().setName("Test User").setGender(Gender.FEMALE)
                .setDateOfBirth(14, 2, 1990).setCity("Austin").setState("Texas").setCountry("United States")
                .setEmail(email).setPassword(password));
        AppTestBase.waitFor("sign-up", () -> done[0]);
        CreateUserController.writeDeviceToDisk(context, controller.getDevice());
        return controller.getDevice();
    }

    static String uniqueEmail() {
        return "user" + System.nanoTime() + "@example.com";
    }

    /** POST Echo.json for the ping, as the echo button does; returns the server's Echo. */
    Echo claim(long pingId) throws Exception {
        return new Echo(new JSONObject(send(getRequestForEcho(new JSONObject().put("ping", new JSONObject().put("id", pingId))))));
    }

    /** DELETE Echo/<id>.json. */
    void delete(long echoId) {
        send(getRequestForDeleteEcho(echoId));
    }

    /** POST SocialAccount.json of the given type (Facebook 1, Twitter 2). */
    void addSocialAccount(long typeId, String typeName, String name) throws Exception {
        send(getRequestForAddSocialAccount(new JSONObject().put("name", name).put("isOn", true)
                .put("socialAccountType", new JSONObject().put("id", typeId).put("name", typeName))));
    }

    private String send(KHInternetRequest request) {
        _response = _error = null;
        KHInternetRequestController.getInstance().addRequest(request);
        AppTestBase.waitFor("setup request", () -> _response != null || _error != null);
        if (_error != null) fail(_error);
        return _response;
    }

    @Override
    protected void handleStringResponse(String response) { _response = response; }

    @Override
    protected void showError(String errorMsg) { _error = errorMsg; }

    @Override
    protected String getControllerName() { return "ServerSetup"; }
}
