/*
 * Picks one of three sets of social links from the SIM country and the app language, and applies
 * it to a view tree. Every known social view is hidden first, then the views of the chosen set are
 * shown and wired to open their link. The set table is rebuilt on each call to apply, and views
 * missing from the given root are skipped.
 */
package com.app.rtt.viewer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The {@code SocialManager} class is responsible for managing socials in UI elements.
 * <p>
 * It handles the appearance of social elements depending on the country and / or the app language.
 */
public class SocialManager {
    public enum SocialSet { RU, RU_LANG, GLOBAL }

    /**
     * The SIM country wins over the language: country ru gives RU whatever the language, and
     * otherwise language ru gives RU_LANG. Comparison ignores case, and null or any other value
     * falls through to GLOBAL.
     */
    public SocialSet resolveSocialSet(String simCountry, String appLang) {
        if ("ru".equalsIgnoreCase(simCountry)) return SocialSet.RU;
        if ("ru".equalsIgnoreCase(appLang))    return SocialSet.RU_LANG;
        return SocialSet.GLOBAL;
    }

    public void apply(View root, SocialSet set) {
        Map<SocialSet, List<SocialItem>> config = socialConfig();

        // скрыть все
        int[] all = {R.id.vk, R.id.max,
                R.id.facebook, R.id.telegram,
                R.id.instagram, R.id.youtube,
                R.id.rutube, R.id.twitter, R.id.ok,
                R.id.viber};

        // Hiding first means that a later call with another set leaves only that set visible.
        for (int id : all) {
            View v = root.findViewById(id);
            if (v != null) v.setVisibility(View.GONE);
        }

        // показать нужные
        List<SocialItem> items = config.get(set);
        if (items != null) {
            for (SocialItem item : items) {
                View v = root.findViewById(item.id);
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                    // Each shown view gets a listener that opens its own link; listeners set by
                    // earlier calls stay on views that are now hidden.
                    v.setOnClickListener(x -> openUrl(root.getContext(), item.url));
                }
            }
        }
    }

    /**
     * Pairs a view id with the link that view opens.
     */
    class SocialItem {
        int id;
        String url;
        SocialItem(int id, String url) {
            this.id = id;
            this.url = url;
        }
    }

    private void openUrl(Context ctx, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app on the device can open this link.
        }
    }

    /**
     * The lists come from Arrays.asList, so they are fixed-size. Several ids appear in more than
     * one set with different links, so what such a view opens depends on the set applied last.
     */
    private Map<SocialSet, List<SocialItem>> socialConfig() {
        Map<SocialSet, List<SocialItem>> config = new HashMap<>();

        config.put(SocialSet.RU, Arrays.asList(
                new SocialItem(R.id.vk, "https://vk.ru/sampleapp"),
                new SocialItem(R.id.max, "https://max.ru/id0000000000_biz"),
                new SocialItem(R.id.telegram, "tg://resolve?domain=sampleapp_ru"),
                new SocialItem(R.id.rutube, "https://rutube.ru/channel/00000000/"),
                new SocialItem(R.id.ok, "https://ok.ru/sampleapp_ru")
        ));

        config.put(SocialSet.RU_LANG, Arrays.asList(
                new SocialItem(R.id.facebook, "https://www.facebook.com/SampleAppRu"),
                new SocialItem(R.id.telegram, "tg://resolve?domain=sampleapp_ru"),
                new SocialItem(R.id.instagram, "https://www.instagram.com/sampleapp/"),
                new SocialItem(R.id.youtube, "https://www.youtube.com/channel/UC0000000000000000000001"),
                new SocialItem(R.id.twitter, "https://x.com/sampleapp")
        ));

        config.put(SocialSet.GLOBAL, Arrays.asList(
                new SocialItem(R.id.facebook, "https://www.facebook.com/SampleApp"),
                new SocialItem(R.id.telegram, "tg://resolve?domain=sampleapp"),
                new SocialItem(R.id.instagram, "https://www.instagram.com/sampleappcom/"),
                new SocialItem(R.id.youtube, "https://www.youtube.com/channel/UC0000000000000000000002"),
                new SocialItem(R.id.twitter, "https://x.com/sample_app"),
                new SocialItem(R.id.viber, "https://invite.viber.com/?g2=EXAMPLE_INVITE_CODE")
        ));

        return config;
    }
}
