package core2;

import com.syvano.core.BaseActivity;

/** A plain screen on BaseActivity that hosts the dialogs under test. */
public class HostActivity extends BaseActivity {
}
