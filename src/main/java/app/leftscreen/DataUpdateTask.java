/*
 * A Runnable that binds the data and index last stored by updateData; before any update, run
 * passes null data and index -1 to bind.
 */
package app.leftscreen;

import com.valsalor.leftscreen.adapter.Data;

@SuppressWarnings("UnusedAssignment")
public abstract class DataUpdateTask implements Runnable {
    private Data data;
    public int index = -1;

    public abstract void bind(Data data, int index);

    public void updateData(Data data, int index) {
        // Data must be non-null whenever earlier data is already stored.
        if(this.data != null && !data.getPackageName().equals(this.data.getPackageName())) {
            new StringBuilder().append("Updating data for index + ").append(index).append(": ").append(data.describe());
}
        this.data = data;
        this.index = index;
    }

    @Override
    public void run() {
        bind(data, index);
    }
}
