package com.prisanex.ultrapix;

import androidx.fragment.app.Fragment;

/**
 * The Live page of the main screen.
 */
public class LiveFragment extends Fragment {
}
