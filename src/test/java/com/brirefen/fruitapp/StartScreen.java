/*
 * Runs apart from AppTestCase: it starts whatever activity the manifest names as launcher and
 * prints the visible text of its window to standard output.
 */
package com.brirefen.fruitapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * README's start command runs this alone: it starts the launcher activity of the manifest through the
 * launcher intent, lets the start animation finish and prints what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartScreen {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The activity class is taken from the package manager's launch intent and loaded by
        // reflection, so a new launcher needs no change here.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() creates, starts and resumes the activity before the main looper is advanced five
        // seconds.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden view is skipped together with all its children.
        if (!view.isShown()) {
            return;
        }
        // EditText and Button are TextView subclasses, so they are tested first; an empty field
        // prints its hint in brackets.
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            System.out.println("  field: " + (field.length() > 0 ? field.getText() : "[" + field.getHint() + "]"));
        } else if (view instanceof Button) {
            System.out.println("  button: " + ((Button) view).getText());
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
