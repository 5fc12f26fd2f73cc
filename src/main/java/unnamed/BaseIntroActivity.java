/*
 * Slide pager behind the first-launch intro: slides are added as fragments, the bottom bar shows
 * Skip on every slide but the last and Done on the last one, each reporting the current slide.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.air.caster.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses call addSlide only after super.onCreate, because the pager and buttons are found
 * there. The three button and slide hooks do nothing unless overridden.
 */
public abstract class BaseIntroActivity extends AppCompatActivity {
    /**
     * The adapter reads its count and fragments straight from this list.
     */
    private final List<Fragment> slides = new ArrayList<>();
    private ViewPager pager;
    private Button skipButton;
    private Button doneButton;
    /**
     * The slide that the buttons report. addSlide sets it to the first slide added, and page
     * changes keep it current after that.
     */
    private Fragment currentSlide;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_base);
        pager = findViewById(R.id.intro_pager);
        skipButton = findViewById(R.id.intro_skip);
        doneButton = findViewById(R.id.intro_done);
        // Only the slide on screen is resumed; the slides next to it stay merely started.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return slides.get(position);
            }

            @Override
            public int getCount() {
                return slides.size();
            }
        });
        // onPageSelected runs on a swipe or setCurrentItem, but not for the first page shown. That
        // is why addSlide sets currentSlide itself.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The old slide is kept so the hook gets both slides. The buttons are updated
                // first, so the hook sees their final state.
                Fragment oldSlide = currentSlide;
                currentSlide = slides.get(position);
                updateButtons();
                onSlideChanged(oldSlide, currentSlide);
            }
        });
        skipButton.setOnClickListener(v -> onSkipPressed(currentSlide));
        doneButton.setOnClickListener(v -> onDonePressed(currentSlide));
    }

    public void addSlide(Fragment fragment) {
        slides.add(fragment);
        if (currentSlide == null) {
            currentSlide = fragment;
        }
        // Without this notify the pager keeps its old count and never shows the new slide.
        pager.getAdapter().notifyDataSetChanged();
        // Moves Done to the new last slide. With one slide, Done shows; adding a second slide
        // brings Skip back on page 0.
        updateButtons();
    }

    private void updateButtons() {
        // With three slides only page 2 counts as last, so only there does Done replace Skip.
        boolean last = pager.getCurrentItem() == slides.size() - 1;
        // INVISIBLE keeps each button's space, so the bar does not shift when they swap.
        skipButton.setVisibility(last ? View.INVISIBLE : View.VISIBLE);
        doneButton.setVisibility(last ? View.VISIBLE : View.INVISIBLE);
    }

    public void onSkipPressed(Fragment currentFragment) {
    }

    public void onDonePressed(Fragment currentFragment) {
    }

    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
    }

    public void showStatusBar(boolean show) {
        if (show) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public void setSkipText(CharSequence text) {
        skipButton.setText(text);
    }

    public void setDoneText(CharSequence text) {
        doneButton.setText(text);
    }

    /**
     * The activity that started this one receives this code when it finishes.
     */
    public void setResultCode(int resultCode) {
        setResult(resultCode);
    }
}
