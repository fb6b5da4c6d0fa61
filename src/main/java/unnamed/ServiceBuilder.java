package unnamed;

import android.app.Service;

/**
 * Collects the Service that build() needs to create a ServiceComponent.
 */
public interface ServiceBuilder {
   ServiceBuilder withService(Service service);

   ServiceComponent build();
}
