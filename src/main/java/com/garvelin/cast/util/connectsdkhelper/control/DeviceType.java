/*
 * Defines seven device types. Each one pairs a display label, a DeviceService class, a discovery
 * provider class, a preference key, an icon and a bit mask of supported media formats. The
 * constructor folds each type's format list into that mask, and supportsFormat tests it against
 * the format resolved from an extension. Whether a type is switched on is not held in the enum:
 * isEnabled and setEnabled read and write a boolean under the type's preference key.
 * getEnabledTypes combines that stored value with the fixed alwaysOn flag. findByServiceClass maps
 * a service class back to its type.
 */
package com.garvelin.cast.util.connectsdkhelper.control;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.connectsdk.discovery.provider.FireTVDiscoveryProvider;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.discovery.provider.ZeroconfDiscoveryProvider;
import com.connectsdk.service.AirPlayService;
import com.connectsdk.service.DLNAService;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.FireTVService;
import com.connectsdk.service.NetcastTVService;
import com.connectsdk.service.RokuService;
import com.connectsdk.service.RokuServiceBase;
import com.connectsdk.service.WebOSTVService;
import com.garvelin.cast.util.connectsdkhelper.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtils;
import unnamed.ConfigFlags;
import unnamed.DeviceDiscoveryProvider;
import unnamed.DozeSettings;
import unnamed.MediaFormat;

/**
 * Each constant's label, and Chromecast's enabled flag, are computed once when the enum class
 * initializes. AppUtils must therefore have a context before any constant is first accessed.
 */
public enum DeviceType {
    /**
     * Constructor arguments run: name, label, service class, discovery class, preference key,
     * enabled by default, icon, selectable, alwaysOn, callback, then the supported formats.
     */
    Chromecast(
            "Google Cast",
            AppUtils.getApplication().getContext().getString(R.string.device_type_chromecast),
            GoogleCastHelper.getServiceClass(),
            GoogleCastHelper.getDiscoveryProviderClass(),
            "pref_dt_cast",
            ConfigFlags.CAST_ENABLED.isEnabled(),
            R.drawable.ic_device_chromecast,
            true,
            false,
            null,
            MediaFormat.MP4,
            MediaFormat.M3U8,
            MediaFormat.WEBM,
            MediaFormat.MPD,
            MediaFormat.GIF,
            MediaFormat.JPEG,
            MediaFormat.JPG,
            MediaFormat.MP3,
            MediaFormat.PNG,
            MediaFormat.WEBP,
            MediaFormat.M4A),
    /**
     * DLNA is off by default and not selectable, like every type after Chromecast, and its format
     * list omits M3U8, WEBM, MPD and TS.
     */
    DLNA(
            "DLNA",
            AppUtils.getApplication().getContext().getString(R.string.device_type_dlna),
            DLNAService.class,
            SSDPDiscoveryProvider.class,
            "pref_dt_dlna",
            false,
            R.drawable.ic_device_dlna,
            false,
            false,
            null,
            MediaFormat.MP4,
            MediaFormat.GIF,
            MediaFormat.JPEG,
            MediaFormat.JPG,
            MediaFormat.MP3,
            MediaFormat.PNG,
            MediaFormat.M4A),
    /**
     * Roku is the only type with alwaysOn set, so getEnabledTypes includes it whatever its
     * preference holds. It is also the only type given a DeviceCallback and the only one listing
     * TS.
     */
    Roku(
            "Roku",
            AppUtils.getApplication().getContext().getString(R.string.device_type_roku),
            RokuService.class,
            SSDPDiscoveryProvider.class,
            "pref_dt_roku",
            false,
            R.drawable.ic_device_roku,
            false,
            true,
            new DeviceCallback() {
                @Override
                public void sendCommand(String host) {
                    // Passes the token from sendCommand, which may be null, straight through as
                    // the host argument.
                    RokuServiceBase.startSsdpSearch(host);
                }
            },
            MediaFormat.MP4,
            MediaFormat.M3U8,
            MediaFormat.MPD,
            MediaFormat.TS,
            MediaFormat.GIF,
            MediaFormat.JPEG,
            MediaFormat.JPG,
            MediaFormat.MP3,
            MediaFormat.PNG,
            MediaFormat.M4A),
    /**
     * FireTV has its own FireTVDiscoveryProvider, while DLNA, Roku, WebOSTV and NetCastTV all use
     * SSDPDiscoveryProvider.
     */
    FireTV(
            "Fire TV",
            AppUtils.getApplication().getContext().getString(R.string.device_type_fire_tv),
            FireTVService.class,
            FireTVDiscoveryProvider.class,
            "pref_dt_fling",
            false,
            R.drawable.ic_device_fire_tv,
            false,
            false,
            null,
            MediaFormat.MP4,
            MediaFormat.M3U8,
            MediaFormat.GIF,
            MediaFormat.JPEG,
            MediaFormat.JPG,
            MediaFormat.MP3,
            MediaFormat.PNG),
    /**
     * AppleTV is the only type discovered through ZeroconfDiscoveryProvider, and its formats are
     * the same as FireTV's and WebOSTV's.
     */
    AppleTV(
            "Apple TV",
            AppUtils.getApplication().getContext().getString(R.string.device_type_apple_tv),
            AirPlayService.class,
            ZeroconfDiscoveryProvider.class,
            "pref_dt_airplay",
            false,
            R.drawable.ic_device_apple_tv,
            false,
            false,
            null,
            MediaFormat.MP4,
            MediaFormat.M3U8,
            MediaFormat.GIF,
            MediaFormat.JPEG,
            MediaFormat.JPG,
            MediaFormat.MP3,
            MediaFormat.PNG),
    WebOSTV(
            "LG webOS",
            AppUtils.getApplication().getContext().getString(R.string.device_type_webos),
            WebOSTVService.class,
            SSDPDiscoveryProvider.class,
            "pref_dt_webos",
            false,
            R.drawable.ic_device_webos,
            false,
            false,
            null,
            MediaFormat.MP4,
            MediaFormat.M3U8,
            MediaFormat.GIF,
            MediaFormat.JPEG,
            MediaFormat.JPG,
            MediaFormat.MP3,
            MediaFormat.PNG),
    /**
     * NetCastTV lists DLNA's formats minus M4A, and it is the last constant, so it comes last in
     * every scan and list below.
     */
    NetCastTV(
            "LG NetCast",
            AppUtils.getApplication().getContext().getString(R.string.device_type_netcast),
            NetcastTVService.class,
            SSDPDiscoveryProvider.class,
            "pref_dt_netcast",
            false,
            R.drawable.ic_device_netcast,
            false,
            false,
            null,
            MediaFormat.MP4,
            MediaFormat.GIF,
            MediaFormat.JPEG,
            MediaFormat.JPG,
            MediaFormat.MP3,
            MediaFormat.PNG);

    /**
     * Finds the corresponding {@link DeviceType} from the service class, or null if it cannot be found.
     * @param serviceClass the service to find
     * @return the matching {@link DeviceType} or null
     */
    @Nullable
    public static DeviceType findByServiceClass(@NonNull Class<? extends DeviceService> serviceClass) {
        // Scans in declaration order and returns the first match. The seven service classes are
        // all distinct, so at most one type can match.
        for(DeviceType type : DeviceType.values()) {
            // Class.equals compares identity, so a subclass of a listed service class does not
            // match any type.
            if (type.serviceClass != null && type.serviceClass.equals(serviceClass)) {
                return type;
            }
        }
        // Reached for any class no type declares, including subclasses of declared ones.
        return null;
    }

    /**
     * @return A {@link List} of all {@link DeviceType} items.
     */
    public static List<DeviceType> getAll() {
        // Builds a new mutable list on each call, in declaration order, so a caller can change its
        // copy without touching anyone else's.
        List<DeviceType> list = new ArrayList<>();

        for(DeviceType value : DeviceType.values()) {
            list.add(value);
        }
        return list;
    }

    /**
     * @return the types to discover: those always on and those enabled in the settings.
     */
    public static List<DeviceType> getEnabledTypes() {
        List<DeviceType> list = new ArrayList<>();
        for (DeviceType value : getAll()) {
            // isAlwaysOn is tested first, so Roku's preference is never read here; every other
            // type needs its stored flag, or its default when none is stored. With no saved
            // preferences and the cast flag on at class init, the result is [Chromecast, Roku].
            if (value.isAlwaysOn() || value.isEnabled()) {
                list.add(value);
            }
        }
        return list;
    }

    @Nullable
    private Class<? extends DeviceService> serviceClass;
    @Nullable
    private Class<? extends DeviceDiscoveryProvider> discoveryClass;
    @NonNull
    private String name;
    @NonNull
    private String label;
    @NonNull
    private String prefKey;
    /**
     * Fallback for isEnabled when no value is stored under prefKey. Only Chromecast's can be true,
     * and it takes that value from ConfigFlags when the enum initializes.
     */
    private boolean enabledByDefault;
    /**
     * Built once in the constructor and read only by supportsFormat.
     */
    private final int formatMask;
    private final @DrawableRes
    int iconRes;
    /**
     * Only Roku sets this.
     */
    private final boolean alwaysOn;
    /**
     * Only Chromecast is constructed with this true.
     */
    private boolean selectable;

    /**
     * Allows callbacks to be called.  Useful for devices that have additional behaviour.
     */
    private interface DeviceCallback {
        void sendCommand(@Nullable String searchToken);
    }

    /**
     * Null for every constant except Roku.
     */
    private final @Nullable
    DeviceCallback callback;

    DeviceType(
            @NonNull String name,
            @NonNull String label,
            @Nullable Class<? extends DeviceService> serviceClass,
            @Nullable Class<? extends DeviceDiscoveryProvider> discoveryClass,
            @NonNull String prefKey,
            boolean enabledByDefault,
            @DrawableRes int iconRes,
            boolean selectable,
            boolean alwaysOn,
            @Nullable DeviceCallback callback,
            MediaFormat... formatTypes) {
        this.selectable = selectable;
        this.label = label;
        this.serviceClass = serviceClass;
        this.discoveryClass = discoveryClass;
        this.name = name;
        this.prefKey = prefKey;
        this.enabledByDefault = enabledByDefault;
        // Starts at 0, so an empty format list yields a mask of 0. Each format ORs in its
        // getMask() bits, so a repeated format changes nothing.
        int mask = 0;
        for(MediaFormat format : formatTypes) {
            mask |= format.getMask();
        }

        this.formatMask = mask;
        this.iconRes = iconRes;
        this.alwaysOn = alwaysOn;
        this.callback = callback;
    }

    public void sendCommand(@Nullable String searchToken) {
        // Delegates to this constant's callback. Only Roku's is non-null, and it hands the token
        // to RokuServiceBase.startSsdpSearch.
        callback.sendCommand(searchToken);
    }

    @NonNull
    public String getLabel() {
        return label;
    }

    @Nullable
    public Class<? extends DeviceService> getServiceClass() {
        return serviceClass;
    }

    @Nullable
    public Class<? extends DeviceDiscoveryProvider> getDiscoveryClass() {
        return discoveryClass;
    }

    public int getIconRes() {
        return iconRes;
    }

    @NonNull
    public String getName() {
        return name;
    }

    public String getPrefKey() {
        return prefKey;
    }

    public boolean isAlwaysOn() {
        return alwaysOn;
    }

    public boolean isEnabledByDefault() {
        return enabledByDefault;
    }

    public boolean isEnabled() {
        // Reads the stored value on every call rather than caching it, so a setEnabled write shows
        // up in the next isEnabled or getEnabledTypes call. isEnabledByDefault() is passed as the
        // fallback value.
        return DozeSettings.getPreferences(AppUtils.getApplication().getContext()).getBoolean(getPrefKey(), isEnabledByDefault());
    }

    public boolean supportsFormat(String format) {
        // Resolves the extension string to a MediaFormat, then has that format test this type's
        // formatMask through containsMask.
        MediaFormat mediaFormat = MediaFormat.forExtension(format);
        return mediaFormat.containsMask(formatMask);
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setEnabled(boolean enabled) {
        // Writes only the stored flag under prefKey; enabledByDefault itself stays unchanged.
        DozeSettings.putBoolean(AppUtils.getApplication().getContext(), getPrefKey(), enabled);
    }
}
