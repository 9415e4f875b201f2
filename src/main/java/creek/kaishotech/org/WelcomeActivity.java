/*
 * Shows a swipeable onboarding tour. Each page is a fragment that reads its image, title, text and
 * optional video from parallel static arrays by page index. Next advances one page; on the last
 * page it is relabelled with the start text and then finishes the activity. Prev finishes at once.
 */
package creek.kaishotech.org;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.Locale;

public class WelcomeActivity extends AppCompatActivity {
	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;
	Button buttonNext;
	Button buttonPrev;
	/**
	 * The four arrays are parallel and indexed by page. This array's length is the page count, so
	 * every array must keep the same length.
	 */
	static int[] arrayImages={R.drawable.welcome0,  R.drawable.welcome05, R.drawable.welcome1, R.drawable.welcome2, R.drawable.welcome3, R.drawable.welcome4, R.drawable.welcome5, R.drawable.welcome6};
	/**
	 * A zero entry means no video for that page and hides the VideoView; every entry is zero, so
	 * no page plays a video.
	 */
	static int[] arrayVideos={0, 0, 0, 0, 0, 0, 0, 0};
	static int[] arrayTexts={R.string.welcome_introduce0, R.string.welcome_introduce05, R.string.welcome_introduce1, R.string.welcome_introduce2, R.string.welcome_introduce3, R.string.welcome_introduce4, R.string.welcome_introduce5, R.string.welcome_introduce6};
	static int[] arrayTitles={R.string.welcome_title0,R.string.welcome_title05, R.string.welcome_title1, R.string.welcome_title2, R.string.welcome_title3, R.string.welcome_title4, R.string.welcome_title5, R.string.welcome_title6};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_activity);

		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mViewPager = findViewById(R.id.page);
		mViewPager.setAdapter(mSectionsPagerAdapter);

		buttonNext=findViewById(R.id.button_next);
		buttonNext.setAlpha(0.5f);
		buttonNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The start label appears only on the last page, so pressing Next there closes the
				// tour.
				if(buttonNext.getText().equals(getString(R.string.start))) finish();
				mViewPager.setCurrentItem(mViewPager.getCurrentItem()+1);
			}
		});
		buttonPrev=findViewById(R.id.button_prev);
		buttonPrev.setAlpha(0.5f);

		buttonPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// The last index is the length minus one, 7 for the eight pages, and only that
				// page shows the start label.
				if(position==arrayImages.length-1) buttonNext.setText(getString(R.string.start));
				else buttonNext.setText(getString(R.string.next));
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		public SectionsPagerAdapter(FragmentManager fm) {
			// With this behaviour only the visible page's fragment is resumed; the others stay
			// started.
			super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		}

		@Override
		public Fragment getItem(int position) {
			return PlaceholderFragment.newInstance(position);
		}

		@Override
		public int getCount() {
			return arrayImages.length;
		}
	}

	public static class PlaceholderFragment extends Fragment {
		private static final String ARG_SECTION_NUMBER = "section_number";

		/**
		 * Stores the page index in the argument bundle so it survives fragment recreation.
		 */
		public static PlaceholderFragment newInstance(int sectionNumber) {
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.welcome_fragment, container, false);
			int index=getArguments().getInt(ARG_SECTION_NUMBER, 0);

			// The page counter is one-based: index 0 shows 1/8.
			String welcome=String.format(Locale.getDefault(), "%d/%d", index+1, arrayImages.length);

			TextView textView=rootView.findViewById(R.id.welcome_number);
			textView.setText(welcome);
			ImageView imageView=rootView.findViewById(R.id.welcome_image);
			if(arrayImages[index]>0)
			{
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageResource(arrayImages[index]);
			}
			else imageView.setVisibility(View.INVISIBLE);
			textView=rootView.findViewById(R.id.welcome_title);
			textView.setText(getString(arrayTitles[index]));
			textView=rootView.findViewById(R.id.welcome_introduce);
			// A vertical bar in the text resource is turned into a line break.
			textView.setText(getString(arrayTexts[index]).replace("|", "\n"));
			final VideoView videoView=rootView.findViewById(R.id.welcome_video);
			if(arrayVideos[index]>0)
			{
				videoView.setVisibility(View.VISIBLE);
				String uriPath = "android.resource://" + getContext().getPackageName() + "/" + arrayVideos[index];
				Uri uri = Uri.parse(uriPath);
				videoView.setVideoURI(uri);
				videoView.start();
				// Restarting on completion loops the video.
				videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						videoView.start();
					}
				});
			}
			else videoView.setVisibility(View.INVISIBLE);

			return rootView;
		}


	}
}
