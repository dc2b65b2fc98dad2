package a.m;

import android.app.Application;

/**
 * ThisApp's base class, missing from the sources: a plain android.app.Application.
 */
public class b_2 extends Application {
}
