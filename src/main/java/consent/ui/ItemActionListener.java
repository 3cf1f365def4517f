/*
 * Receives the toggled node together with the holder whose row was clicked.
 */
package consent.ui;

import androidx.recyclerview.widget.RecyclerView;

import consent.ConsentModule;

/**
 * Told when a group row is clicked.
 */
interface ItemActionListener {
    void onNodeToggled(ConsentModule node, RecyclerView.ViewHolder holder);
}
