/*
 * Host callback for the toolbar's back navigation.
 */
package it.velranix.authenticator.fragment;

public interface OnBackClickListener {
    void onBackClick();
}
