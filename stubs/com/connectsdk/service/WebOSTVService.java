/*
 * Stand-in for the device-control library's LG webOS TV service: connect opens the TV's SSAP
 * websocket (port 3000, or the setting `webos.port`) and registers, with the client key the TV gave
 * before if any; media, transport and volume commands are SSAP requests answered by id.
 */
package com.connectsdk.service;

import com.connectsdk.service.config.ServiceConfig;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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

public class WebOSTVService extends DeviceService implements MediaPlayer, MediaControl, VolumeControl {
    public static final String ID = "webOS TV";
    /** Client keys the TVs gave, by service UUID. */
    private static final Map<String, String> CLIENT_KEYS = new ConcurrentHashMap<>();

    private final Map<String, ResponseListener<JSONObject>> pending = new ConcurrentHashMap<>();
    private WebSocketClient socket;
    private int nextId;

    public WebOSTVService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter(ID, "urn:lge-com:service:webos-second-screen:1");
    }

    @Override public String getServiceName() { return ID; }
    @Override public int getPriority() { return 0; }

    /**
     * Only media player, volume and four media-control capabilities are listed, whereas the
     * Connect SDK's webOS service also lists launcher, TV, input and other controls.
     */
    @Override protected void updateCapabilitiesList() {
        for (String cap : MediaPlayer.CAPABILITIES) capabilityList.add(cap);
        for (String cap : VolumeControl.CAPABILITIES) capabilityList.add(cap);
        for (String cap : new String[] {"MediaControl.Play", "MediaControl.Pause", "MediaControl.Stop", "MediaControl.Seek"}) capabilityList.add(cap);
    }

    @Override public Capability.Priority getCapabilitySupport(Class<? extends Capability> capabilityType) {
        return capabilityType.isInstance(this) ? Capability.Priority.HIGH : Capability.Priority.NOT_SUPPORTED;
    }

    @Override public boolean isReady() { return connected; }
    @Override public boolean isConnected() { return connected; }
    @Override public boolean isPairingSupported() { return true; }

    @Override public synchronized void connect() {
        if (socket != null) return;
        URI uri = URI.create("ws://" + getServiceDescription().getIpAddress() + ":" + System.getProperty("webos.port", "3000"));
        socket = new WebSocketClient(uri) {
            @Override public void onOpen(ServerHandshake handshake) { register(); }
            @Override public void onMessage(String message) { receive(message); }
            @Override public void onClose(int code, String reason, boolean remote) { closed(this); }
            @Override public void onError(Exception ex) { reportFailure(new ServiceError(0, String.valueOf(ex))); }
        };
        socket.connect();
    }

    @Override public synchronized void onDisconnectInternal(boolean willFallback) {
        if (socket != null) socket.close();
        socket = null;
        connected = false;
    }

    /** A socket closed by the TV (not one already replaced) disconnects the service. */
    private void closed(WebSocketClient closed) {
        synchronized (this) {
            if (socket != closed) return;
            socket = null;
        }
        boolean was = connected;
        connected = false;
        if (was && serviceListener != null) ResponseHelper.post(() -> { if (serviceListener != null) serviceListener.onDisconnected(this); });
    }

    private void register() {
        try {
            // The manifest lists only these four permissions and carries no signature, whereas the
            // Connect SDK's webOS service registers with a signed manifest and a longer permission
            // list.
            JSONObject payload = new JSONObject().put("pairingType", "PROMPT").put("manifest", new JSONObject()
                    .put("manifestVersion", 1).put("permissions", new JSONArray().put("LAUNCH").put("CONTROL_AUDIO")
                            .put("CONTROL_INPUT_MEDIA_PLAYBACK").put("READ_APP_STATUS")));
            String key = CLIENT_KEYS.get(getServiceUUID());
            if (key != null) payload.put("client-key", key);
            socket.send(new JSONObject().put("type", "register").put("id", "register_0").put("payload", payload).toString());
        } catch (JSONException ex) {
            reportFailure(new ServiceError(0, ex.toString()));
        }
    }

    private void receive(String message) {
        try {
            JSONObject msg = new JSONObject(message);
            String type = msg.optString("type");
            JSONObject payload = msg.optJSONObject("payload");
            if ("registered".equals(type)) {
                // The client key is kept only in this process-wide map, so it is gone when the
                // process ends; the Connect SDK keeps it in the service's WebOSTVServiceConfig.
                CLIENT_KEYS.put(getServiceUUID(), payload.getString("client-key"));
                connected = true;
                reportConnected(true);
            } else if ("response".equals(type) && payload != null && "PROMPT".equals(payload.optString("pairingType"))) {
                pairingType = PairingType.FIRST_SCREEN;
                if (serviceListener != null) ResponseHelper.post(() -> { if (serviceListener != null) serviceListener.onPairingRequired(this, PairingType.FIRST_SCREEN, null); });
            } else {
                ResponseListener<JSONObject> listener = pending.remove(msg.optString("id"));
                if ("error".equals(type)) ResponseHelper.error(listener, new ServiceError(0, msg.optString("error"), msg));
                else ResponseHelper.success(listener, payload);
            }
        } catch (JSONException ex) {
            reportFailure(new ServiceError(0, ex.toString()));
        }
    }

    /** Sends an SSAP request; the listener gets the answer's payload. */
    private void request(String uri, JSONObject payload, ResponseListener<JSONObject> listener) {
        WebSocketClient s = socket;
        if (s == null || !connected) {
            ResponseHelper.error(listener, new ServiceError(0, "Not connected"));
            return;
        }
        String id = "req_" + (++nextId);
        if (listener != null) pending.put(id, listener);
        try {
            s.send(new JSONObject().put("type", "request").put("id", id).put("uri", uri).put("payload", payload).toString());
        } catch (JSONException | RuntimeException ex) {
            pending.remove(id);
            ResponseHelper.error(listener, new ServiceError(0, ex.toString()));
        }
    }

    private void command(String uri, JSONObject payload, ResponseListener<Object> listener) {
        request(uri, payload, new ResponseListener<JSONObject>() {
            @Override public void onSuccess(JSONObject object) { if (listener != null) listener.onSuccess(object); }
            @Override public void onError(ServiceError error) { if (listener != null) listener.onError(error); }
        });
    }

    // MediaPlayer

    @Override public boolean isPlayMediaSupported() { return true; }

    @Override public void playMedia(MediaInfo media, boolean loop, MediaLoadListener listener) {
        playMedia(media, 0, 0, loop, listener);
    }

    @Override public void playMedia(MediaInfo media, long position, long duration, boolean loop, MediaLoadListener listener) {
        try {
            JSONObject payload = new JSONObject().put("target", media.getUrl()).put("title", media.getTitle())
                    .put("mimeType", media.getMimeType()).put("loop", loop);
            request("ssap://media.viewer/open", payload, new ResponseListener<JSONObject>() {
                @Override public void onSuccess(JSONObject object) {
                    if (position > 0) seek(position, null);
                    DialLaunchResult launch = new DialLaunchResult();
                    launch.setService(WebOSTVService.this);
                    launch.setType(DialLaunchResult.Type.Media);
                    if (listener != null) listener.onSuccess(new LaunchSession(launch, WebOSTVService.this));
                }
                @Override public void onError(ServiceError error) { if (listener != null) listener.onError(error); }
            });
        } catch (JSONException ex) {
            ResponseHelper.error(listener, new ServiceError(0, ex.toString()));
        }
    }

    @Override public void stopMedia(ResponseListener<Object> listener) { stop(listener); }

    // MediaControl

    @Override public void play(ResponseListener<Object> listener) { command("ssap://media.controls/play", new JSONObject(), listener); }
    @Override public void pause(ResponseListener<Object> listener) { command("ssap://media.controls/pause", new JSONObject(), listener); }
    @Override public void stop(ResponseListener<Object> listener) { command("ssap://media.controls/stop", new JSONObject(), listener); }
    @Override public boolean isSeekSupported() { return true; }

    @Override public void seek(long position, ResponseListener<Object> listener) {
        try {
            command("ssap://media.controls/seek", new JSONObject().put("position", position), listener);
        } catch (JSONException ex) {
            ResponseHelper.error(listener, new ServiceError(0, ex.toString()));
        }
    }

    // VolumeControl

    @Override public boolean isVolumeSupported() { return true; }

    @Override public void setVolume(float volume, ResponseListener<Object> listener) {
        try {
            command("ssap://audio/setVolume", new JSONObject().put("volume", Math.round(volume * 100)), listener);
        } catch (JSONException ex) {
            ResponseHelper.error(listener, new ServiceError(0, ex.toString()));
        }
    }

    @Override public void getVolume(VolumeListener listener) {
        request("ssap://audio/getVolume", new JSONObject(), new ResponseListener<JSONObject>() {
            @Override public void onSuccess(JSONObject object) { listener.onSuccess(object.optInt("volume") / 100f); }
            @Override public void onError(ServiceError error) { listener.onError(error); }
        });
    }
}
