package cz.valsanix.http;

import cz.valsanix.applet.concurrent.AppletAction;
import cz.valsanix.applet.concurrent.AppletExecutor;
import cz.valsanix.applet.concurrent.FutureCallback;

import java.net.HttpURLConnection;
import java.util.concurrent.Future;

/**
 * Asynchronous client for HTTP with Applet not freezed. {@link AppletExecutor}
 * {@link FutureCallback}
 */
public class HttpAsyncClient {

    private final AppletExecutor executor = new AppletExecutor();

    /**
     * @param callback
     *            the callback triggered on completion (successful, failed, or
     *            cancelled) of the operation.
     */
    public Future<HttpResponse> execute(final HttpRequest request, final FutureCallback<HttpResponse> callback) {

        // openConnection must run before finish, which writes the request body to that connection.
        // Reading the response comes last.
        AppletAction<HttpResponse> action = new AppletAction<HttpResponse>() {

            @Override
            public HttpResponse run() throws Exception {

                HttpURLConnection httpConn = request.openConnection();
                request.finish();

                return HttpResponse.getFromConnection(httpConn);
            }
        };

        // The action runs through the AppletExecutor, and its outcome goes to both the returned
        // Future and the callback.
        return executor.execute(action, callback);
    }
}
