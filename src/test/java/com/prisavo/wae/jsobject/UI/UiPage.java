package com.prisavo.wae.jsobject.UI;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebView;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A page of the launcher for the UI tests: a WaeWebView in a WaeActivity that records every event it gets. */
class UiPage {
    final WaeActivity activity = Robolectric.buildActivity(WaeActivity.class).setup().get();
    final List<String> events = new ArrayList<>();
    final WaeWebView view;

    UiPage() {
        IView.layers.clear();
        IView.last_focused = null;
        resetFlippers();
        view = recording(activity);
        activity.abs_layout.addView(view, new AbsoluteLayout.LayoutParams(-1, -1, 0, 0));
        activity.setContentView(activity.abs_layout);
        activity.views.addFirst(view);
        view.loadUrl("http://127.0.0.1/html/a.html");
    }

    /** The flippers keep their URL list and indices in statics, once per process; each test page starts them afresh. */
    static void resetFlippers() {
        try {
            for (Class<?> c : new Class<?>[]{WebViewFlipper.class, WebViewFlipperInner.class})
                for (Field f : c.getDeclaredFields())
                    if (f.getName().matches("mUrls|mInited|mCurIndex|mCurWebViewIndex")) {
                        f.setAccessible(true);
                        f.set(null, f.getType() == int.class ? (Object) 0 : f.getType() == boolean.class ? (Object) false : null);
                    }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    WaeWebView recording(WaeActivity a) {
        return new WaeWebView(a) {
            @Override
            public void execScriptLineAsync(String code) {
                events.add(code);
            }
        };
    }

    /** wae.create("UI." + name) as the page does it. */
    @SuppressWarnings("unchecked")
    <T extends WaeAbstractJsObject> T create(String name) {
        WaeSettings.s().permissions.put("default", ":UI." + name + ":");
        T o = (T) view.jsObjectHelper._create("UI." + name);
        idle(0);
        return o;
    }

    /** A page's call obj.name(args...): the bridge takes the first public method of that name and
     *  argument count, a JS number going to an int or a String parameter. */
    static Object call(Object o, String name, Object... args) throws Exception {
        for (Method m : o.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            return m.invoke(o, coerce(m, args));
        }
        throw new NoSuchMethodException(name + "/" + args.length);
    }

    static Object[] coerce(Method m, Object[] args) {
        Object[] out = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Class<?> t = m.getParameterTypes()[i];
            Object a = args[i];
            if (t == String.class) out[i] = a == null ? null : String.valueOf(a);
            else if (t == int.class) out[i] = a instanceof Number ? ((Number) a).intValue() : 0;
            else out[i] = a;
        }
        return out;
    }

    String of(WaeAbstractJsObject o) {
        StringBuilder b = new StringBuilder();
        String p = "wae[" + o.getObjectId() + "].on";
        for (String e : events) if (e.startsWith(p)) b.append(e.substring(p.length(), e.indexOf(", type"))).append(';');
        return b.toString().replace("( { arguments : ", "");
    }

    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        View d = activity.getWindow().getDecorView();
        d.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        d.layout(0, 0, 1920, 1080);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void key(int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(0);
    }
}
