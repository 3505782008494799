/*
 * Broadcast receiver whose kind selects both the handler and the type of target. Kind 0 turns
 * connectivity changes into a network type code for a NetworkStatus. Kind 1 forwards media button
 * key events to a legacy session controller. Kind 2 recomputes audio capabilities for an
 * AudioRouteMonitor. Any other kind turns the two overlay push-to-talk actions into MainActivity
 * calls, and the receiver keeps no state beyond kind and target.
 */
package app.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import app.audio.AudioCaps;
import app.audio.AudioRouteMonitor;
import app.media.LegacyController;
import app.session.MediaButtonHost;

import cn.pelredex.dmr.MainActivity;

public final class EventReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object target;

    public EventReceiver(int kind, Object target) {
        super();
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        boolean check;
        // kind is fixed at construction, and target must have the type its case casts to, or the
        // first broadcast throws ClassCastException.
        switch(this.kind) {
            case 0:
                // Maps the active connection to a network type code.
                ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // 0 is kept when the connectivity service is missing or when reading the active
                // network throws SecurityException. Each break out of the resolved block skips the
                // later assignment of 1.
                int networkType = 0;
                if (connectivityManager != null) {
                    NetworkInfo networkInfo;
                    resolved: {
                        try {
                            networkInfo = connectivityManager.getActiveNetworkInfo();
                        } catch (SecurityException e) {
                            break resolved;
                        }

                        if (networkInfo != null && networkInfo.isConnected()) {
                            int type = networkInfo.getType();
                            // Wi-Fi gives 2. The DUN and HIPRI mobile variants share the mobile
                            // subtype mapping. WiMAX gives 5, Ethernet gives 7, and any other type
                            // gives 8.
                            if (type != ConnectivityManager.TYPE_MOBILE) {
                                if (type != ConnectivityManager.TYPE_WIFI) {
                                    if (type != ConnectivityManager.TYPE_MOBILE_DUN && type != ConnectivityManager.TYPE_MOBILE_HIPRI) {
                                        if (type != ConnectivityManager.TYPE_WIMAX) {
                                            if (type != ConnectivityManager.TYPE_ETHERNET) {
                                                networkType = 8;
                                                break resolved;
                                            }

                                            networkType = 7;
                                            break resolved;
                                        }

                                        networkType = 5;
                                        break resolved;
                                    }

                                    // Subtypes 1 and 2 give 3; subtypes 3 to 12, 14, 15 and 17
                                    // give 4; 13 gives 5; 18 gives 2; 20 gives 9 from SDK 29 on;
                                    // and any other subtype gives 6.
                                    type = networkInfo.getSubtype();
                                    switch(type) {
                                        case 1:
                                        case 2:
                                            networkType = 3;
                                            break resolved;
                                        case 3:
                                        case 4:
                                        case 5:
                                        case 6:
                                        case 7:
                                        case 8:
                                        case 9:
                                        case 10:
                                        case 11:
                                        case 12:
                                        case 14:
                                        case 15:
                                        case 17:
                                            networkType = 4;
                                            break resolved;
                                        case 13:
                                            networkType = 5;
                                            break resolved;
                                        case 18:
                                            networkType = 2;
                                            break resolved;
                                        case 20:
                                            // Below SDK 29, subtype 20 leaves the code at 0,
                                            // because the break still skips the assignment of 1.
                                            if (CompatUtil.sdkInt >= 29) {
                                                networkType = 9;
                                            }

                                            break resolved;
                                        default:
                                            networkType = 6;
                                            break resolved;
                                    }
                                }

                                networkType = 2;
                                break resolved;
                            }

                            // Same subtype mapping as for DUN and HIPRI, so both switches must be
                            // kept in step.
                            type = networkInfo.getSubtype();
                            switch(type) {
                                case 1:
                                case 2:
                                    networkType = 3;
                                    break resolved;
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                case 10:
                                case 11:
                                case 12:
                                case 14:
                                case 15:
                                case 17:
                                    networkType = 4;
                                    break resolved;
                                case 13:
                                    networkType = 5;
                                    break resolved;
                                case 18:
                                    networkType = 2;
                                    break resolved;
                                case 20:
                                    if (CompatUtil.sdkInt >= 29) {
                                        networkType = 9;
                                    }

                                    break resolved;
                                default:
                                    networkType = 6;
                                    break resolved;
                            }
                        }

                        // Reached only when no branch above broke out, which is the case of a null
                        // or disconnected network.
                        networkType = 1;
                    }
                }

                Object telephony;
                // Only code 5 on SDK 31 or later takes the telephony path, and every other code,
                // including 0 and 1, is stored right away. Example: mobile subtype 13 on SDK 30
                // gives 5 and is stored here, while the same subtype on SDK 31 goes on to the
                // display-info callback.
                if (CompatUtil.sdkInt < 31 || networkType != 5) {
                    NetworkStatus.updateState(networkType, (NetworkStatus)this.target);
                    return;
                }

                try {
                    telephony = context.getSystemService(Context.TELEPHONY_SERVICE);
                    ((TelephonyManager)telephony).getClass();
                    DisplayInfoCallback displayCallback = new DisplayInfoCallback((NetworkStatus)this.target);
                    ((TelephonyManager)telephony).registerTelephonyCallback(context.getMainExecutor(), displayCallback);
                    ((TelephonyManager)telephony).unregisterTelephonyCallback(displayCallback);
                    return;
                } catch (RuntimeException e) {
                    NetworkStatus.updateState(5, (NetworkStatus)this.target);
                    return;
                }
            case 1:
                // Only the media button action carrying a KEY_EVENT extra reaches the controller.
                // Other actions and a missing key event are ignored.
                String action = intent.getAction();
                if (CompatUtil.areEqual(action, "android.intent.action.MEDIA_BUTTON")) {
                    Uri data = intent.getData();
                    if (CompatUtil.areEqual(data, data)) {
                        KeyEvent keyEvent = (KeyEvent)intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
                        if (keyEvent != null) {
                            ((LegacyController)((MediaButtonHost)this.target).owner.session.impl).controller.dispatchMediaButtonEvent(keyEvent);
                        }
                    }
                }

                return;
            case 2:
                // isInitialStickyBroadcast is true for the sticky broadcast replayed at
                // registration, so that replay is skipped and only later changes update the
                // monitor.
                check = this.isInitialStickyBroadcast();
                if (check) {
                    return;
                }

                AudioRouteMonitor monitor = (AudioRouteMonitor)this.target;
                // Capabilities are rebuilt from the intent together with the monitor's current
                // config and device.
                monitor.onCapabilitiesChanged(AudioCaps.fromIntent(context, intent, monitor.config, monitor.device));
                return;
            default:
                String currentAction;
                // A null intent maps to an empty action, which matches neither overlay action, so
                // nothing is called.
                if (intent == null) {
                    currentAction = "";
                } else {
                    currentAction = intent.getAction();
                }

                check = "cn.pelredex.dmr.OVERLAY_PTT_DOWN".equals(currentAction);
                Object activity = this.target;
                if (check) {
                    // For this kind, target must be the MainActivity. Any action other than the
                    // two overlay ones is ignored.
                    MainActivity.onPttDown((MainActivity)activity);
                } else if ("cn.pelredex.dmr.OVERLAY_PTT_UP".equals(currentAction)) {
                    MainActivity.onPttUp((MainActivity)activity);
                }

                return;
        }
    }
}
