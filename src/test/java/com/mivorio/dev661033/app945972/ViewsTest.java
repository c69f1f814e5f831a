/*
 * Checks four UI pieces inside throwaway activities: an image view whose height follows its
 * drawable's aspect ratio, a frame layout that paints a scrim only in its inset bands, a recycler
 * view that drops its adapter once removed from its parent, and the Glide module declared in the
 * manifest. Native graphics mode makes drawing into bitmaps produce real pixel colors, which the
 * scrim test reads back.
 */
package com.mivorio.dev661033.app945972;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest
{
    @Test
    public void aspectRatioImageViewFollowsItsDrawable()
    {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // aspectFit is set to "width", so the width is taken as given and the height derived from
        // it.
        AspectRatioImageView view = new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFit, "width").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);

        // Width is fixed at 300 and height left open: a 100 by 50 drawable has ratio 2, so the
        // height becomes 300 / 2 = 150.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void scrimIsPaintedOnceInsetsArrive()
    {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.scrimDrawable, "#ff0000ff").build());
        layout.layout(0, 0, 100, 100);
        Bitmap before = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(before));
        // Laid out at 100 by 100 with no insets yet, so nothing is painted even near the top edge.
        assertEquals(Color.TRANSPARENT, before.getPixel(50, 5));

        // A top inset of 10 and bottom inset of 20 give painted bands at rows 0 to 9 and 80 to 99,
        // so y 5 and y 90 turn blue while y 50 stays transparent.
        layout.fitSystemWindows(new Rect(0, 10, 0, 20));
        Bitmap after = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(after));

        assertEquals(Color.BLUE, after.getPixel(50, 5));
        assertEquals(Color.BLUE, after.getPixel(50, 90));
        assertEquals(Color.TRANSPARENT, after.getPixel(50, 50));
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter()
    {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView view = new DetachingRecyclerView(activity);
        view.setLayoutManager(new LinearLayoutManager(activity));
        // With zero items no view holder is ever requested, so the null from onCreateViewHolder is
        // never reached; only the adapter reference matters here.
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>()
        {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type)
            {
                return null;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
            {
            }

            @Override
            public int getItemCount()
            {
                return 0;
            }
        });
        // The view has to be attached before removal so that removing it detaches it from the
        // window.
        root.addView(view);

        root.removeView(view);

        assertNull(view.getAdapter());
    }

    @Test
    public void glideFindsTheAppsModule()
    {
        // ManifestParser builds the modules listed in the app's manifest; exactly one is expected,
        // the app's GlideConfiguration.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();

        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }
}
