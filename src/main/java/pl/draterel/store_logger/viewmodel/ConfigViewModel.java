package pl.draterel.store_logger.viewmodel;

import androidx.lifecycle.m;

import unnamed.BaseViewModel;
import unnamed.DbRepository;
import unnamed.NullChecks;
import unnamed.SettingKey;

/**
 * Every field is fetched once here, so each getter returns that same object for the view model's
 * lifetime and never re-reads the repository.
 */
public final class ConfigViewModel extends BaseViewModel {

    public final m defaultSettings;
    public final m printerSettings;

    public final m addressName;
    public final m carName;
    public final m courierName;
    public final m routeName;

    public ConfigViewModel(DbRepository dbRepository) {
        // Rejects a null repository before any lookup, since every field below is read from it.
        NullChecks.checkNotNullParameter(dbRepository, "dbRepository");
        carName = dbRepository.getSetting(SettingKey.CAR_NAME);
        routeName = dbRepository.getSetting(SettingKey.ROUTE_NAME);
        courierName = dbRepository.getSetting(SettingKey.COURIER_NAME);
        addressName = dbRepository.getSetting(SettingKey.ADDRESS_NAME);
        defaultSettings = dbRepository.getDefaultSettings();
        printerSettings = dbRepository.getPrinterSettings();
    }

    public final m getDefaultSettings() {
        return defaultSettings;
    }

    public final m getPrinterSettings() {
        return printerSettings;
    }

    public final m getAddressName() {
        return addressName;
    }

    public final m getCarName() {
        return carName;
    }

    public final m getCourierName() {
        return courierName;
    }

    public final m getRouteName() {
        return routeName;
    }
}
