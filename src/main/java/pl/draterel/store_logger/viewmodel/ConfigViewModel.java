/*
 * Supplies configuration data to a screen. The constructor pulls four spinner lists, keyed by
 * SpinnerItemType, and the default and printer settings from the injected repository. The getters
 * hand these LiveData holders to observers. The alarm and location getters go to the StatusHub
 * singleton on every call.
 */
package pl.draterel.store_logger.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import unnamed.AlarmEvent;
import unnamed.DataRepository;
import unnamed.LocationEvent;
import unnamed.SpinnerItem;
import unnamed.SpinnerItemType;
import unnamed.StatusHub;

/**
 * Every field is fetched once here, so each getter returns that same object for the view model's
 * lifetime and never re-reads the repository. The alarm and location events come from StatusHub.
 */
public final class ConfigViewModel extends ViewModel {

    /**
     * These two are raw LiveData, so this class fixes no value type and observers must cast what
     * they receive.
     */
    public final LiveData defaultSettings;
    public final LiveData printerSettings;

    public final LiveData<List<SpinnerItem>> addressName;
    public final LiveData<List<SpinnerItem>> carName;
    public final LiveData<List<SpinnerItem>> courierName;
    public final LiveData<List<SpinnerItem>> routeName;

    public ConfigViewModel(DataRepository dbRepository) {
        // Fails fast with an exception naming dbRepository when it is null, before any field is
        // assigned.
        Intrinsics.checkNotNullParameter(dbRepository, "dbRepository");
        // All four spinner lists come from the same getSetting call and differ only in the
        // SpinnerItemType key.
        carName = dbRepository.getSetting(SpinnerItemType.CAR_NAME);
        routeName = dbRepository.getSetting(SpinnerItemType.ROUTE_NAME);
        courierName = dbRepository.getSetting(SpinnerItemType.COURIER_NAME);
        addressName = dbRepository.getSetting(SpinnerItemType.ADDRESS_NAME);
        defaultSettings = dbRepository.getDefaultSettings();
        printerSettings = dbRepository.getPrinterSettings();
    }

    public final LiveData getDefaultSettings() {
        return defaultSettings;
    }

    public final LiveData getPrinterSettings() {
        return printerSettings;
    }

    public final LiveData<List<SpinnerItem>> getAddressName() {
        return addressName;
    }

    public final LiveData<List<SpinnerItem>> getCarName() {
        return carName;
    }

    public final LiveData<List<SpinnerItem>> getCourierName() {
        return courierName;
    }

    public final LiveData<List<SpinnerItem>> getRouteName() {
        return routeName;
    }

    /**
     * Unlike the fields, this is not cached here, so each call returns whatever StatusHub holds at
     * that moment.
     */
    public final LiveData<AlarmEvent> getAlarmEvent() {
        return StatusHub.getInstance().getAlarmEvent();
    }

    public final LiveData<LocationEvent> getLocationEvent() {
        return StatusHub.getInstance().getLocationEvent();
    }
}
