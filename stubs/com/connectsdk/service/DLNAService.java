/*
 * Stand-in for the device-control library's DLNA service: connect reads the renderer's UPnP
 * description for its AVTransport and RenderingControl control URLs; media, transport and volume
 * commands are SOAP actions posted there (set URI, play, pause, stop, seek, position, state, volume).
 */
package com.connectsdk.service;

import com.connectsdk.service.config.ServiceConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.Capability;
import unnamed.DialLaunchResult;
import unnamed.DiscoveryFilter;
import unnamed.MediaControl;
import unnamed.MediaInfo;
import unnamed.MediaPlayer;
import unnamed.ResponseHelper;
import unnamed.ResponseListener;
import unnamed.ServiceDescription;
import unnamed.ServiceError;
import unnamed.VolumeControl;

public class DLNAService extends DeviceService implements MediaPlayer, MediaControl, VolumeControl {
    public static final String ID = "DLNA";
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RENDERING = "urn:schemas-upnp-org:service:RenderingControl:1";
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private String avTransportUrl;
    private String renderingUrl;

    public DLNAService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter(ID, "urn:schemas-upnp-org:device:MediaRenderer:1");
    }

    @Override public String getServiceName() { return ID; }
    @Override public int getPriority() { return 0; }

    @Override protected void updateCapabilitiesList() {
        capabilityList.addAll(Arrays.asList(MediaPlayer.CAPABILITIES));
        capabilityList.addAll(Arrays.asList(VolumeControl.CAPABILITIES));
        capabilityList.addAll(Arrays.asList("MediaControl.Play", "MediaControl.Pause", "MediaControl.Stop", "MediaControl.Seek",
                "MediaControl.Position", "MediaControl.Duration", "MediaControl.PlayState"));
    }

    @Override public Capability.Priority getCapabilitySupport(Class<? extends Capability> capabilityType) {
        return capabilityType.isInstance(this) ? Capability.Priority.NORMAL : Capability.Priority.NOT_SUPPORTED;
    }

    @Override public boolean isReady() { return connected; }
    @Override public boolean isConnected() { return connected; }

    /** Reads the control URLs from the description at the service's location, then reports ready. */
    @Override public void connect() {
        EXECUTOR.execute(() -> {
            try {
                String location = getServiceDescription().getLocationXML();
                String description = request(location, null, null);
                avTransportUrl = controlUrl(location, description, AV_TRANSPORT);
                renderingUrl = controlUrl(location, description, RENDERING);
                connected = avTransportUrl != null;
            } catch (IOException | ServiceError e) {
                connected = false;
            }
            if (connected) reportConnected(true);
            else reportFailure(new ServiceError(0, "No AVTransport at " + getServiceDescription().getLocationXML()));
        });
    }

    @Override public void onDisconnectInternal(boolean willFallback) {
        connected = false;
    }

    private static String controlUrl(String location, String description, String serviceType) {
        Matcher m = Pattern.compile("<serviceType>" + Pattern.quote(serviceType)
                + "</serviceType>.*?<controlURL>(.*?)</controlURL>", Pattern.DOTALL).matcher(description);
        return m.find() ? URI.create(location).resolve(m.group(1).trim()).toString() : null;
    }

    // MediaPlayer

    @Override public boolean isPlayMediaSupported() { return true; }

    @Override public void playMedia(MediaInfo media, boolean loop, MediaLoadListener listener) {
        playMedia(media, 0, 0, loop, listener);
    }

    /** Sets the transport URI (with DIDL-Lite metadata), seeks to the position if any, then plays. */
    @Override public void playMedia(MediaInfo media, long position, long duration, boolean loop, MediaLoadListener listener) {
        String metadata = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"1\" parentID=\"0\" restricted=\"1\"><dc:title>"
                + escape(media.getTitle()) + "</dc:title><res protocolInfo=\"http-get:*:" + escape(media.getMimeType()) + ":*\">"
                + escape(media.getUrl()) + "</res><upnp:class>object.item.videoItem</upnp:class></item></DIDL-Lite>";
        EXECUTOR.execute(() -> {
            try {
                soap(AV_TRANSPORT, "SetAVTransportURI", "<CurrentURI>" + escape(media.getUrl()) + "</CurrentURI><CurrentURIMetaData>"
                        + escape(metadata) + "</CurrentURIMetaData>");
                if (position > 0) soap(AV_TRANSPORT, "Seek", seekArgs(position));
                soap(AV_TRANSPORT, "Play", "<Speed>1</Speed>");
                DialLaunchResult launch = new DialLaunchResult();
                launch.setService(this);
                launch.setType(DialLaunchResult.Type.Media);
                ResponseHelper.success(listener, new LaunchSession(launch, this));
            } catch (ServiceError e) {
                ResponseHelper.error(listener, e);
            }
        });
    }

    @Override public void stopMedia(ResponseListener<Object> listener) { stop(listener); }

    // MediaControl

    @Override public void play(ResponseListener<Object> listener) { action("Play", "<Speed>1</Speed>", listener); }
    @Override public void pause(ResponseListener<Object> listener) { action("Pause", "", listener); }
    @Override public void stop(ResponseListener<Object> listener) { action("Stop", "", listener); }
    @Override public void seek(long position, ResponseListener<Object> listener) { action("Seek", seekArgs(position), listener); }
    @Override public boolean isSeekSupported() { return true; }
    @Override public boolean isPositionSupported() { return true; }
    @Override public boolean isDurationSupported() { return true; }
    @Override public boolean isPlayStateSupported() { return true; }

    @Override public void getPosition(PositionListener listener) { query(AV_TRANSPORT, "GetPositionInfo", "RelTime", listener); }
    @Override public void getDuration(DurationListener listener) { query(AV_TRANSPORT, "GetPositionInfo", "TrackDuration", listener); }

    @Override public void getPlayState(PlayStateListener listener) {
        EXECUTOR.execute(() -> {
            try {
                String state = value(soap(AV_TRANSPORT, "GetTransportInfo", ""), "CurrentTransportState");
                ResponseHelper.success(listener, playState(state));
            } catch (ServiceError e) {
                ResponseHelper.error(listener, e);
            }
        });
    }

    static PlayState playState(String transportState) {
        switch (String.valueOf(transportState)) {
            case "PLAYING": return PlayState.Playing;
            case "PAUSED_PLAYBACK": return PlayState.Paused;
            case "TRANSITIONING": return PlayState.Buffering;
            case "STOPPED": return PlayState.Finished;
            case "NO_MEDIA_PRESENT": return PlayState.Idle;
            default: return PlayState.Unknown;
        }
    }

    // VolumeControl

    @Override public boolean isVolumeSupported() { return true; }

    /** The volume 0..1 as the renderer's 0..100. */
    @Override public void setVolume(float volume, ResponseListener<Object> listener) {
        EXECUTOR.execute(() -> {
            try {
                soap(RENDERING, "SetVolume", "<Channel>Master</Channel><DesiredVolume>" + Math.round(volume * 100) + "</DesiredVolume>");
                ResponseHelper.success(listener, null);
            } catch (ServiceError e) {
                ResponseHelper.error(listener, e);
            }
        });
    }

    @Override public void getVolume(VolumeListener listener) {
        EXECUTOR.execute(() -> {
            try {
                String volume = value(soap(RENDERING, "GetVolume", "<Channel>Master</Channel>"), "CurrentVolume");
                ResponseHelper.success(listener, Integer.parseInt(volume) / 100f);
            } catch (ServiceError | NumberFormatException e) {
                ResponseHelper.error(listener, e instanceof ServiceError ? (ServiceError) e : new ServiceError(0, e.toString()));
            }
        });
    }

    // SOAP

    private void action(String action, String args, ResponseListener<Object> listener) {
        EXECUTOR.execute(() -> {
            try {
                soap(AV_TRANSPORT, action, args);
                ResponseHelper.success(listener, null);
            } catch (ServiceError e) {
                ResponseHelper.error(listener, e);
            }
        });
    }

    /** A time answer ("h:mm:ss") of the action, in milliseconds. */
    private void query(String service, String action, String field, ResponseListener<Long> listener) {
        EXECUTOR.execute(() -> {
            try {
                String[] p = String.valueOf(value(soap(service, action, ""), field)).split("\\.")[0].split(":");
                ResponseHelper.success(listener, (Long.parseLong(p[0]) * 3600 + Long.parseLong(p[1]) * 60 + Long.parseLong(p[2])) * 1000);
            } catch (ServiceError e) {
                ResponseHelper.error(listener, e);
            } catch (RuntimeException e) {
                ResponseHelper.error(listener, new ServiceError(0, "Bad " + field));
            }
        });
    }

    private static String seekArgs(long position) {
        long s = position / 1000;
        return "<Unit>REL_TIME</Unit><Target>" + String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60) + "</Target>";
    }

    private String soap(String service, String action, String args) throws ServiceError {
        String url = service.equals(AV_TRANSPORT) ? avTransportUrl : renderingUrl;
        if (url == null) throw new ServiceError(0, "Not connected");
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + " xmlns:u=\"" + service
                + "\"><InstanceID>0</InstanceID>" + args + "</u:" + action + "></s:Body></s:Envelope>";
        try {
            return request(url, "\"" + service + "#" + action + "\"", body);
        } catch (IOException e) {
            throw new ServiceError(0, action + ": " + e.getMessage());
        }
    }

    /** GET (no body) or a SOAP POST; an HTTP error status is a ServiceError with that code. */
    static String request(String url, String soapAction, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            if (body != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
                c.setRequestProperty("SOAPAction", soapAction);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            if (code >= 400) throw ServiceError.fromCode(code);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }

    private static String value(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
