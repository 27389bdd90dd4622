// Stand-in for media3's DefaultDataSource (androidx.media3:media3-datasource); nothing is read here.
package androidx.media3.datasource;

import android.content.Context;

public final class DefaultDataSource implements DataSource {
    private DefaultDataSource() {
    }

    /**
     * Makes no data sources here, unlike media3's factory, which creates them.
     */
    public static final class Factory implements DataSource.Factory {
        private final Context context;

        public Factory(Context context) {
            this.context = context.getApplicationContext();
        }
    }
}
