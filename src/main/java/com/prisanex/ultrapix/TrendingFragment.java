package com.prisanex.ultrapix;

import androidx.fragment.app.Fragment;

/**
 * The Trending page of the main screen.
 */
public class TrendingFragment extends Fragment {
}
