package com.app.rtt.viewer.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.LayoutInflater;

import androidx.appcompat.app.AppCompatActivity;

import com.app.rtt.viewer.R;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Every compiled binding class inflates its layout under the app theme and finds all its views. */
@RunWith(RobolectricTestRunner.class)
public class BindingsInflateTest {

  @Test
  public void everyBindingInflatesAndBindsAllViews() throws Exception {
    Set<String> names = new TreeSet<>();
    for (URL url : Collections.list(getClass().getClassLoader().getResources("com/app/rtt/viewer/databinding"))) {
      for (String f : new File(url.toURI()).list()) {
        if (f.endsWith("Binding.class")) names.add(f.substring(0, f.length() - 6));
      }
    }
    // 53 bindings of the first commit plus Credit, Finance, Journal and Org.
    assertEquals(57, names.size());
    ActivityController<AppCompatActivity> c = Robolectric.buildActivity(AppCompatActivity.class);
    c.get().setTheme(R.style.AppTheme);
    AppCompatActivity a = c.setup().get();
    LayoutInflater inflater = a.getLayoutInflater();
    for (String name : names) {
      Class<?> cls = Class.forName(getClass().getPackage().getName() + "." + name);
      Object binding;
      try {
        binding = cls.getMethod("inflate", LayoutInflater.class).invoke(null, inflater);
      } catch (java.lang.reflect.InvocationTargetException e) {
        throw new AssertionError(name + ": " + e.getCause(), e.getCause());
      }
      assertNotNull(name, ((androidx.viewbinding.ViewBinding) binding).getRoot());
      for (Field f : cls.getFields()) {
        assertNotNull(name + "." + f.getName(), f.get(binding));
      }
    }
  }
}
