package jalronia.alexey.rainmapsg;

import android.app.Application;
import android.os.AsyncTask;

/**
 * Application object keeping a handle to the running
 * AsyncTask so it can be reached from different screens
 */
public class RainMapApplication extends Application {
    /**
     * Holds one task; setting a new handle replaces the old one without cancelling it.
     */
    AsyncTask<?,?,?> _task;

    public void setTaskHandle(AsyncTask<?,?,?> h){
        _task = h;
    }

    public AsyncTask<?,?,?> getTaskHandle(){
        return _task;
    }

}
