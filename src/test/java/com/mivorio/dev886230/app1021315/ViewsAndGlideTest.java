/*
 * Tests two custom views and the app's Glide setup under Robolectric. The AspectRatioImageView
 * tests give the view a 600x400 drawable through image and measure it against a 1000-pixel AT_MOST
 * limit, changing only whether the view named by ratioViewId is an ancestor. The
 * DetachingRecyclerView test checks that the adapter is cleared once the list leaves the window.
 * The Glide test reads a private field by reflection to see that the app's module was applied.
 */
package com.mivorio.dev886230.app1021315;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ViewsAndGlideTest {

    /** An AspectRatioImageView with a 600x400 drawable. */
    private static AspectRatioImageView image(Activity activity, AttributeSet attrs) {
        AspectRatioImageView image = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(600);
        drawable.setIntrinsicHeight(400);
        image.setImageDrawable(drawable);
        return image;
    }

    @Test
    public void aspectRatioImageViewIsLimitedByTheRatioView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.constrain, "width|height")
                .addAttribute(R.attr.ratioViewId, "@android:id/text1")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.25")
                .build();
        FrameLayout ratioView = new FrameLayout(activity);
        ratioView.setId(android.R.id.text1);
        // ratioView is never measured or laid out, so the limits can only come from these layout
        // params, 400 by 800.
        ratioView.setLayoutParams(new ViewGroup.LayoutParams(400, 800));
        AspectRatioImageView image = image(activity, attrs);
        // Adding the image as a child makes the ratio view its ancestor, which is where the
        // ratioViewId lookup finds it.
        ratioView.addView(image);

        // With an AT_MOST limit of 1000, the size is set by the ratio limits or by the drawable's
        // aspect.
        int spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
        image.measure(spec, spec);

        // limits 400 * 0.5 = 200 wide and 800 * 0.25 = 200 high; 600x400 scales by 1/3
        assertEquals(200, image.getMeasuredWidth());
        // 400 / 3 is 133.33, which becomes 133.
        assertEquals(133, image.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewWithNoSuchAncestorIsMeasuredByTheOtherRules() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.constrain, "width|height")
                .addAttribute(R.attr.ratioViewId, "@android:id/text1")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        FrameLayout frame = new FrameLayout(activity);
        View sibling = new View(activity);
        // The id is on a sibling, not an ancestor, so no ratio view is found and widthRatio has no
        // effect.
        sibling.setId(android.R.id.text1);
        frame.addView(sibling, new ViewGroup.LayoutParams(400, 800));
        AspectRatioImageView image = image(activity, attrs);
        frame.addView(image);
        activity.setContentView(frame);

        int spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
        image.measure(spec, spec);

        // as with no ratioViewId: 600x400 scales by 5/3 to the 1000 limit
        assertEquals(1000, image.getMeasuredWidth());
        // 400 * 5/3 is 666.67, so 667 shows the height is rounded, not truncated.
        assertEquals(667, image.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter is set before the list is attached, so the first assertion shows that
        // attaching does not clear it.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        activity.setContentView(list);
        assertNotNull(list.getAdapter());

        // Replacing the content view detaches the list from the window, and that detach is what
        // must clear the adapter.
        activity.setContentView(new View(activity));

        assertNull(list.getAdapter());
    }

    @Test
    public void glideFindsTheConfigurationThroughTheManifest() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // decodeFormat is private, so reflection reads the value the manifest-declared module set
        // when Glide.get first built the instance.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        // Glide 3 decodes as RGB_565 unless a module says otherwise.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
