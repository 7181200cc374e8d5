// Host stand-in: Robolectric has no WebView engine behind ServiceWorkerController, so this shadow
// hands out a controller that takes the service-worker client Capacitor sets and does nothing.
package ge.interpay.host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ServiceWorkerControllerShadow {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            // Returns null, whereas Android's controller returns a ServiceWorkerWebSettings
            // object.
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

            @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
