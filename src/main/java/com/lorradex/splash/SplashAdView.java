/*
 * Hosts a splash ad inside a full-size, centred FrameLayout that init builds. show wires a new
 * AdHost to this view, creates the ad adapter and an EmptyView placeholder in the container,
 * relays adapter status events to the optional listener, and relays clicks to the
 * SplashCallbackHolder. A click schedules teardown on the main looper 100 ms later. Rendering,
 * data dispatch, visibility and destroy go to a SplashDelegate, which exists only after onEvent
 * creates one; until then those calls do nothing. show relies on the context, config and container
 * set by init, and without them no adapter or placeholder is built.
 */
package com.lorradex.splash;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lorradex.core.EmptyView;
import com.lorradex.model.AdInfo;
import com.lorradex.model.AdInfoHelper;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class SplashAdView {

    /**
     * Created fresh on each show call; onEvent hands the current one to the delegate, and it is
     * null before the first show.
     */
    private com.lorradex.host.AdHost adLoader;
    /**
     * Set by createAdAdapter inside destroyOnEnd and null unless the config's adapter type is 4,
     * so code that calls its methods checks for null first.
     */
    private com.lorradex.adapter.AdAdapter adAdapter;
    /**
     * Soft references let the collector clear these callbacks under memory pressure, so each use
     * has to tolerate get() returning null.
     */
    private SoftReference<SplashCallbackHolder> callbackRef;
    private SoftReference<com.lorradex.listener.AdStatusListener> fallbackCallbackRef;
    private FrameLayout container;
    /**
     * Bound to the main looper, so the delayed teardown in showDelayed runs on the UI thread
     * whichever thread delivered the click.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Assigned only in onEvent; until then dispatchData, destroy and visibility changes are
     * no-ops.
     */
    private SplashDelegate delegate;
    private Context context;
    private AdInfo config;

    public void init(Context context, AdInfo config) {
        this.context = context;
        this.config = config;

        container = new FrameLayout(this.context);
        // -1 is MATCH_PARENT for both sides and gravity 17 is Gravity.CENTER, so the container
        // fills its parent and centres its content.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        params.gravity = 17;
        container.setLayoutParams(params);

        AdInfoHelper.prepare(this.config);
    }

    public ViewGroup getContainer() {
        return container;
    }

    /**
     * Each call replaces the click callback, but when nativeAdCallback is null the status listener
     * from an earlier call is kept and rebound.
     */
    public void show(String posId, int type, SplashCallbackHolder callback, com.lorradex.listener.AdStatusListener nativeAdCallback) {
        callbackRef = new SoftReference<>(callback);
        if (nativeAdCallback != null) {
            fallbackCallbackRef = new SoftReference<>(nativeAdCallback);
        }
        Map extra = new HashMap();
        extra.put("splash_show_type", type);
        adLoader = new com.lorradex.host.AdHost(this.context, config, posId, 4);
        adLoader.getComponent(com.lorradex.interaction.InteractionComponent.class).setSplashView(this);
        adLoader.getComponent(com.lorradex.extra.ExtraComponent.class).setExtras(extra);
        // Must run before setAdapter below, because destroyOnEnd is what creates adAdapter; in the
        // other order the host would get the previous or a null adapter.
        if (fallbackCallbackRef == null) {
            destroyOnEnd(posId, container, null);
        } else {
            destroyOnEnd(posId, container, fallbackCallbackRef.get());
        }
        adLoader.getComponent(com.lorradex.interaction.InteractionComponent.class).setAdapter(adAdapter);
        adLoader.getComponent(com.lorradex.interaction.InteractionComponent.class).setClickListener(new com.lorradex.interaction.InteractionComponent.ClickListener() {
            @Override
            public void onClick(View view, int style) {
                // The holder may already have been collected; the click still ends the splash
                // either way.
                if (SplashAdView.this.callbackRef != null && SplashAdView.this.callbackRef.get() != null) {
                    ((SplashCallbackHolder) SplashAdView.this.callbackRef.get()).forward();
                }
                finishSplash(SplashAdView.this);
            }
        });
        if (delegate != null) {
            delegate.bindLoader(adLoader);
        }
    }

    /**
     * Any adapter type other than 4 yields null, which turns off the adapter's show, attach and
     * status relays.
     */
    private com.lorradex.adapter.AdAdapter createAdAdapter(AdInfo config, String posId) {
        com.lorradex.adapter.AdAdapter adAdapter = null;
        if (config.getAdapterType() == 4) {
            adAdapter = com.lorradex.factory.AdAdapterFactory.create(this.context, config, posId);
        }
        return adAdapter;
    }

    /**
     * Does nothing when config, context or container is null, leaving adAdapter as it was.
     * Otherwise it builds the adapter, adds an EmptyView carrying the config's layer tag to the
     * container, and ties that view's lifecycle to the adapter and the delegate.
     */
    private void destroyOnEnd(final String posId, final ViewGroup container, com.lorradex.listener.AdStatusListener callback) {
        if (config != null && context != null && container != null) {
            adAdapter = createAdAdapter(config, posId);

            int layerTag = config.getLayerTag();
            final EmptyView adView = new EmptyView(context, container, layerTag);
            adView.bindAd(config, posId);
            adView.setAdType(3);

            container.addView(adView);

            // bindAdListener returns early when the adapter is null, so in that case the listener
            // is never attached.
            if (callback != null) {
                bindAdListener(callback);
            }

            adView.setCallback(new EmptyView.Callback() {
                @Override
                public void onShowStateChanged(boolean show) {
                    // Only a change to shown reaches the adapter, while both states reach the
                    // delegate.
                    if (SplashAdView.this.adAdapter != null) {
                        if (show) SplashAdView.this.adAdapter.onShow();
                    }
                    onVisibilityChanged(show);
                }

                @Override
                public void onAttached() {
                    if (SplashAdView.this.adAdapter != null) SplashAdView.this.adAdapter.onAttach();

                    // The Activity is taken from the context of the container's parent view; an
                    // exception there is swallowed and a non-Activity context is skipped, so
                    // onAttachActivity may never be called.
                    if (adAdapter != null && container != null && container.getParent() != null) {
                        Context context = null;
                        try {
                            context = ((View) container.getParent()).getContext();
                        } catch (Exception e) {
                        }

                        if (context != null && context instanceof Activity) {
                            SplashAdView.this.adAdapter.onAttachActivity((Activity) context);
                        }
                    }
                }

                @Override
                public void onDetached() {
                    if (SplashAdView.this.adAdapter != null) SplashAdView.this.adAdapter.onDetach();
                }

                @Override
                public void onViewEvent(View view, Map<String, Object> map) {
                }
            });
        }
    }

    /**
     * Every adapter event is passed on unchanged, with the same arguments, to the captured
     * listener.
     */
    private void bindAdListener(final com.lorradex.listener.AdStatusListener listener) {
        if (adAdapter == null) {
            return;
        }

        adAdapter.setListener(new com.lorradex.adapter.AdAdapterListener() {
            @Override
            public void onIdle() {
                if (listener != null) listener.onIdle();
            }

            @Override
            public void onProgress(long delay, long loading, String monitorUrl, String from) {
                if (listener != null) listener.onProgress(delay, loading, monitorUrl, from);
            }

            @Override
            public void onPaused(long errorCode, long displayType, String errorMsg, String adId) {
                if (listener != null) listener.onPaused(errorCode, displayType, errorMsg, adId);
            }

            @Override
            public void onFailed(long logicAdCode, long mediaSDKCode, String mediaSDKMsg, String from) {
                if (listener != null) listener.onFailed(logicAdCode, mediaSDKCode, mediaSDKMsg, from);
            }

            @Override
            public void onFinished(long stayMillis, String from, String type) {
                if (listener != null) listener.onFinished(stayMillis, from, type);
            }

            @Override
            public void onCompleted(String from, String type) {
                if (listener != null) listener.onCompleted(from, type);
            }
        });
    }

    /**
     * The task is posted to the main-looper handler, so the check below runs on the UI thread 100
     * ms after the click.
     */
    private void showDelayed() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A pending flag defers the teardown until a playable adapter reports it has finished.
                if (com.lorradex.state.SplashState.pending) {
                    com.lorradex.state.SplashState.pending = false;
                    // When pending is set but the adapter is not a PlayableAdAdapter, the flag is
                    // only cleared and no destroy is scheduled here.
                    if (adAdapter instanceof com.lorradex.playable.PlayableAdAdapter) {
                        ((com.lorradex.playable.PlayableAdAdapter) adAdapter).getController().setOnFinishListener(new com.lorradex.lifecycle.FinishListener() {
                            @Override
                            public void onFinish() {
                                destroy();
                            }
                        });
                    }
                } else {
                    destroy();
                }
            }
        }, 100);
    }

    /**
     * Static helper the click listener calls with the outer instance; it only schedules
     * showDelayed.
     */
    private static void finishSplash(SplashAdView self) {
        self.showDelayed();
    }

    /**
     * Event 2 creates a new DefaultSplashDelegate when the config supports it, replacing any
     * earlier one, and any other event reuses the current delegate. The delegate then renders into
     * the container and receives the latest loader, which is null if show has not run yet.
     */
    public void onEvent(int event) {
        if (event == 2 && AdInfoHelper.isDelegateSupported(config)) {
            delegate = new DefaultSplashDelegate();
        }
        if (delegate != null) {
            delegate.showAd(context, container, config);
            delegate.bindLoader(adLoader);
        }
    }

    public void dispatchData(com.lorradex.data.SplashData data, SplashAdListener listener) {
        if (delegate != null) {
            delegate.dispatchData(data, listener);
        }
    }

    /**
     * Tears down only the delegate; the container, adapter and loader are left untouched.
     */
    public void destroy() {
        if (delegate != null) {
            delegate.destroy();
        }
    }

    public void onVisibilityChanged(boolean visible) {
        if (delegate != null) {
            delegate.onVisibilityChanged(visible);
        }
    }

    /**
     * Callbacks passed through dispatchData to the delegate.
     */
    public interface SplashAdListener {
        Context getActivity();

        void onComplete();

        void onDismiss();

        void onCountdown(long millis);
    }
}
