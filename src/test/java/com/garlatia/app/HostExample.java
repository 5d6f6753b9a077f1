/*
 * Runs on plain System properties. The listeners are attached after the launch, then each call
 * line is parsed into a method name and an argument map and sent with its own printing
 * MethodResult.
 */
package com.garlatia.app;

import android.content.Intent;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.MethodCall;
import unnamed.MethodResult;

/**
 * The start: under Robolectric this plays the UI host's part and no more. It launches MainActivity
 * from the launcher intent (with the deep link in -Dlink, if any), attaches a printing listener to
 * each stream, sends the channel calls in -Dcalls ("method key=value ...", calls split by ';')
 * through MainActivity.handle and prints every reply and event. Outside the default test run; it
 * asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.garlatia.app", MainActivity.class.getName());
        String link = System.getProperty("link");
        if (link != null && !link.isEmpty()) {
            launch.setData(Uri.parse(link));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        for (String stream : new String[] {"wake", "sleep", "deepLink"}) {
            MainActivity.setListener(stream, event -> System.out.println("event " + stream + ": " + event));
        }
        for (String line : System.getProperty("calls", "timeSnapshot;sdkInfo").split(";")) {
            String[] words = line.trim().split("\\s+");
            // An empty or blank segment, such as one after a trailing ';', splits to a single
            // empty word and is skipped.
            if (words[0].isEmpty()) {
                continue;
            }
            Map<String, Object> arguments = new LinkedHashMap<>();
            for (int i = 1; i < words.length; i++) {
                // The limit 2 keeps any later '=' in the value: "link=a=b" gives key link and
                // value "a=b". A word with no '=' maps to null.
                String[] keyValue = words[i].split("=", 2);
                arguments.put(keyValue[0], keyValue.length > 1 ? value(keyValue[1]) : null);
            }
            String method = words[0];
            // Each call gets its own result object, so every reply prints under its own method
            // name.
            MainActivity.handle(activity, new MethodCall(method, arguments), new MethodResult() {
                @Override
                public void success(Object result) {
                    System.out.println(method + " -> " + result);
                }

                @Override
                public void error(String code, String message, Object details) {
                    System.out.println(method + " -> error " + code + ": " + message);
                }

                @Override
                public void notImplemented() {
                    System.out.println(method + " -> not implemented");
                }
            });
        }
    }

    /**
     * Turns text into an argument type. true or false become a Boolean, and whole numbers in long
     * range become a Long, so minuteOfDay=420 arrives as 420L. Anything else, such as 3.5 or soon,
     * stays a String.
     */
    private static Object value(String text) {
        if (text.equals("true") || text.equals("false")) {
            return Boolean.valueOf(text);
        }
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            return text;
        }
    }
}
