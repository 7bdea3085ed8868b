package com.prisanex.ultrapix;

import androidx.fragment.app.Fragment;

/**
 * The Explore page of the main screen.
 */
public class ExploreFragment extends Fragment {
}
