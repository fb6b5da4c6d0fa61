/*
 * Hilt component builder that takes the Android Service instance and then builds the
 * ServiceComponent.
 */
package unnamed;

import android.app.Service;

import dagger.hilt.android.internal.builders.ServiceComponentBuilder;

public interface ServiceBuilder extends ServiceComponentBuilder {
   ServiceBuilder service(Service service);

   ServiceComponent build();
}
