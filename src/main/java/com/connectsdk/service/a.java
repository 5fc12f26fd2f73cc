package com.connectsdk.service;

import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.connectsdk.service.config.ServiceConfig;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppUtils;
import unnamed.Capability;
import unnamed.ResponseHelper;
import unnamed.ServiceError;
import unnamed.ServiceFilter;
import unnamed.ServiceRequest;
import unnamed.ServiceResponse;
import unnamed.gt;
import unnamed.j40;
import unnamed.xi2;

/**
 * Base class for a service. It keeps the capability list `i`, an optional listener `e`, and the
 * current pairing type. It also acts as its own `ServiceRequest.Processor` unless `j_3` is set.
 */
public abstract class a implements ServiceRequest.Processor {

    public static enum g {
        NONE, FIRST_SCREEN, PIN_CODE, MIXED
    }

    private static final String k = "a";

    private final String b;

    ServiceConfig h;

    xi2 g_3;
    List<String> i;
    protected f e;

    private ServiceRequest.Processor j_3;

    public SparseArray<ServiceRequest<? extends Object>> c_3 = new SparseArray<ServiceRequest<? extends Object>>();

    protected boolean d_3 = false;
    g f_3 = g.NONE;

    public static interface f {
        void a(a service);
        void e(a service);
        void b(a service, g pairingType, Object pairingData);
        void h(a service, Error error);
        void d(final a service, final List<String> added, final List<String> removed);
        void f(a service);
        void c(final a service, final ServiceError error);
        void g(a service);
    }


    /**
     * Builds a subclass through its public `(xi2, ServiceConfig)` constructor. Any reflective
     * failure is logged and null is returned, so callers must check for null.
     */
    public static a o0(
            Class<? extends a> serviceClass,
            xi2 serviceDescription,
            ServiceConfig serviceConfig) {
        a service = null;
        try {
            java.lang.reflect.Constructor<? extends a> constructor = serviceClass.getConstructor(xi2.class, ServiceConfig.class);
            service = constructor.newInstance(serviceDescription, serviceConfig);
        } catch (NoSuchMethodException | IllegalArgumentException | InstantiationException | IllegalAccessException | InvocationTargetException e1) {
            Log.w(k, e1);
        }
        return service;
    }

    /**
     * `g_3` stays null with this constructor, so call `K0` before `L0` or `r0`. `b` is read from
     * the config only here, and a later `J0` does not change it.
     */
    public a(ServiceConfig serviceConfig) {
        this.h = serviceConfig;
        this.b = serviceConfig.c();
        this.i = new ArrayList<String>();
        // Runs inside the constructor, so subclass overrides execute before the subclass's own
        // field initializers.
        M0();
    }

    public a(xi2 serviceDescription, ServiceConfig serviceConfig) {
        this.g_3 = serviceDescription;
        this.b = serviceConfig.c();
        this.h = serviceConfig;

        this.i = new ArrayList<String>();
        M0();
    }

    protected void M0() { }

    public boolean C0() {
        return true;
    }

    public void G0(String pairingCode) {
    }

    /**
     * A listener of type `gt` is called synchronously on the current thread. Any other listener is
     * called later through `ResponseHelper`.
     */
    protected void E0(boolean connected) {
        if (e == null)
            return;
        // Devices are notified directly, other listeners through ResponseHelper
        if (e instanceof gt) {
            e.a(a.this);
            return;
        }
        ResponseHelper.post(new Runnable() {
            @Override public void run() {
                if (e != null)
                    Log.i(k, "Reporting connected");
                e.a(a.this);
            }});
    }

    protected void F0(final ServiceError ce) {
        // The error is tracked even when no listener is set.
        AppUtils.reportException(ce);
        if (e == null)
            return;
        if (e instanceof gt) {
            e.c(a.this, ce);
            return;
        }

        ResponseHelper.post(new Runnable() {
            @Override
            public void run() {
                if (e != null) {
                    e.c(a.this, ce);
                }
            }
        });
    }

    /**
     * Replaces the list by reference and reports the difference. For example, old [A,B] and new
     * [B,C] give removed [A] and added [C]. Later `Z` and `a0` calls add to the caller's list.
     */
    protected void H0(List<String> newCapabilities) {
        List<String> oldCapabilities = this.i;
        this.i = newCapabilities;
        final List<String> removed = new ArrayList<String>();
        for (String s : oldCapabilities) {
            if (!newCapabilities.contains(s))
                removed.add(s);
        }
        final List<String> added = new ArrayList<String>();
        for (String s : newCapabilities) {
            if (!oldCapabilities.contains(s))
                added.add(s);
        }
            if (e != null) {
                ResponseHelper.post(new Runnable() {
                    @Override
                    public void run() {
                        e.d(
                                a.this,
                                added,
                                removed);
                    }
                });
            }
    }

    /**
     * Posted runnables read `e` when they run, not when they are posted. Replacing the listener
     * therefore redirects pending notifications.
     */
    public void I0(f listener) {
        this.e = listener;
    }

    public void J0(ServiceConfig serviceConfig) {
        this.h = serviceConfig;
    }

    public void K0(xi2 serviceDescription) {
        this.g_3 = serviceDescription;
    }

    /**
     * A `JSONException` is printed, and the object built so far is returned.
     */
    public JSONObject L0() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("class", this.getClass().getSimpleName());
            obj.put("description", this.g_3.R());
            obj.put("config", this.h.g());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }

    @Override
    public void U(final ServiceResponse<?> resp) {
    }
    /**
     * Null, empty and already present entries are not stored. A null list is ignored without any
     * notification.
     */
    public void Z(List<String> capabilities) {
        if (capabilities == null)
            return;
        for (String cap : capabilities) {
            if (cap != null && cap.length() != 0 && !this.i.contains(cap)) {
                this.i.add(cap);
            }
        }

        ResponseHelper.post(new Runnable() {
            @Override
            public void run() {
                if (q0() == null)
                    Log.w(k, "Null service config");
                if (e != null)
                    e.d(
                        a.this,
                        capabilities,
                        new ArrayList<String>());
            }
        });
    }

    /**
     * Only a new, non-empty capability is stored. It is then reported as a one-element added list
     * with an empty removed list.
     */
    public void a0(final String cap) {
        if (cap == null || cap.length() == 0 || i.contains(cap))
            return;

        i.add(cap);
        ResponseHelper.post(new Runnable() {
            @Override
            public void run() {
                List<String> list = new ArrayList<String>();
                list.add(cap);
                if (e != null)
                    e.d(
                            a.this,
                            list,
                            new ArrayList<String>());
            }
        });
    }
    public void b0() {

    }

    public void d0(xi2 serviceDescription,
                   gt remainingDevice, boolean couldHaveInternet) {
        e0(serviceDescription, remainingDevice, couldHaveInternet);
    }

    /**
     * Disconnects without fallback first, then updates the device registry.
     */
    public void e0(xi2 serviceDescription,
                   gt remainingDevice, boolean couldHaveInternet) {
        Log.i(k, "disconnectBecauseServiceWasRemovedWithoutCheck " + serviceDescription.e() + " : " + serviceDescription.r());
        c0(false);
        D0(serviceDescription, remainingDevice);
    }
    /**
     * If the device still has services, it is updated. Otherwise its description is reported lost.
     * After the service is removed by name, a service found through `J(u())` re-registers its
     * capabilities.
     */
    private void D0(xi2 serviceDescription,
                    gt remainingDevice) {
        Collection<a> services;
        if (remainingDevice != null) {
            services = remainingDevice.K();
            if (services != null && !services.isEmpty()) {
                j40.z().D(remainingDevice);
                Log.i(k, "device updated " + remainingDevice.r());
            }
            else {
                j40.z().J(new j40.e(serviceDescription));
                Log.i(k, "device lost " + remainingDevice.r());
                j40.z().J(new j40.e(serviceDescription));
            }
            String name = serviceDescription.s();
            a backupServce = remainingDevice.J(serviceDescription.u());
            remainingDevice.a0(name);
            if (backupServce != null) {
                remainingDevice.U(remainingDevice.B(backupServce.g0(), remainingDevice.m()));
            }
            // -1 marks a null collection so the log tells it apart from an empty one. Both cases
            // report the device lost.
            int size = services == null ? -1 : services.size();
            if (size <= 0) {
                Log.i(k, "device lost, services is 0 " + remainingDevice.r());
                j40.z().J(new j40.e(serviceDescription));
            }

            Log.w(k, "Removed service, now have service count " + size);
        }
        else Log.w(k, "Device is null on remove service " + serviceDescription);
    }
    public void c0(boolean willFallback) {

    }

    public boolean A0() {
        return false;
    }
   public boolean B0() {
        return false;
    }
    public Capability.Support n0(Class<? extends Capability> capabilityType) {
        return Capability.Support.NOT_SUPPORTED;
    }


    /**
     * Returns this service when its runtime class is a subtype of `capabilityType`, otherwise
     * null. The cast is unchecked, so `T` must match `capabilityType`.
     */
    public <T extends Capability> T f0(Class<?> capabilityType) {
        T capability = null;

        if (capabilityType.isAssignableFrom(this.getClass()))
            capability = (T) this;

        return capability;
    }

    /**
     * Returns the live list. Changes made through it send no listener notification.
     */
    public List<String> g0() {
        return this.i;
    }

    ServiceRequest.Processor h0() {
        return j_3 == null ? this : j_3;
    }

    public abstract String i0();

    /**
     * Null when no description is set.
     */
    public List<ServiceFilter> j0() {
        return this.g_3 != null ? this.g_3.f() : null;
    }

    public abstract int k0();

    public boolean x0() {
        return false;
    }

    public f l0() {
        return e;
    }

    public g m0() {
        return f_3;
    }

    public boolean y0() {
        return false;
    }

    public ServiceConfig p0() {
        return h;
    }

    public xi2 q0() {
        return this.g_3;
    }

    public String r0() {
        return g_3.s();
    }

    public String s0() {
        return b;
    }

    @NonNull
    protected String t0(@StringRes int res) {
        return j40.z().x().getString(res);
    }

    /**
     * The decimal hash of `s0`, which can be negative, such as "-42". Different names can produce
     * the same value.
     */
    public String u0() {
        return String.valueOf(s0().hashCode());
    }

    @Override
    public void w(ServiceRequest<?> channel) {

    }
    public boolean z0() {
        return true;
    }
    /**
     * True when any one argument matches. With no arguments, returns false.
     */
    public boolean v0(String... capabilities) {
        for (String capability : capabilities) {
            if (w0(capability)) return true;
        }

        return false;
    }

    /**
     * A capability containing the wildcard pattern matches any stored entry that contains the
     * matched text. Otherwise it needs an exact match.
     */
    public boolean w0(String capability) {
        java.util.regex.Matcher matcher = Capability.WILDCARD_PATTERN.matcher(capability);

        boolean hasWildcard = matcher.find();
        boolean containsCapability = false;

        // A wildcard capability matches any capability containing the matched part
        if (hasWildcard) {
            String wildcard = matcher.group();

            for (String cap : i) {
                if (cap.contains(wildcard)) {
                    containsCapability = true;
                    break;
                }
            }
        } else
            containsCapability = i.contains(capability);

        return containsCapability;
    }
}
