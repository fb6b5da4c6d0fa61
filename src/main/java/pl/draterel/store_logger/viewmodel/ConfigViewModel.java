package pl.draterel.store_logger.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import kotlin.jvm.internal.Intrinsics;

import unnamed.DbRepository;
import unnamed.SettingKey;

/**
 * Every field is fetched once here, so each getter returns that same object for the view model's
 * lifetime and never re-reads the repository.
 */
public final class ConfigViewModel extends ViewModel {

    public final LiveData defaultSettings;
    public final LiveData printerSettings;

    public final LiveData addressName;
    public final LiveData carName;
    public final LiveData courierName;
    public final LiveData routeName;

    public ConfigViewModel(DbRepository dbRepository) {
        // Rejects a null repository before any lookup, since every field below is read from it.
        Intrinsics.checkNotNullParameter(dbRepository, "dbRepository");
        carName = dbRepository.getSetting(SettingKey.CAR_NAME);
        routeName = dbRepository.getSetting(SettingKey.ROUTE_NAME);
        courierName = dbRepository.getSetting(SettingKey.COURIER_NAME);
        addressName = dbRepository.getSetting(SettingKey.ADDRESS_NAME);
        defaultSettings = dbRepository.getDefaultSettings();
        printerSettings = dbRepository.getPrinterSettings();
    }

    public final LiveData getDefaultSettings() {
        return defaultSettings;
    }

    public final LiveData getPrinterSettings() {
        return printerSettings;
    }

    public final LiveData getAddressName() {
        return addressName;
    }

    public final LiveData getCarName() {
        return carName;
    }

    public final LiveData getCourierName() {
        return courierName;
    }

    public final LiveData getRouteName() {
        return routeName;
    }
}
