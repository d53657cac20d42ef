/*
 * Activity that shows a PhotoViewFragment for an image list and start index taken from its intent.
 * When Back is pressed, it returns the page being viewed to its caller as the result.
 */
package biz.lanverel.openimagegallery;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

public class PhotoViewActivity
        extends AppCompatActivity {

    private static final String TAG = "PhotoViewActivity";

    protected PhotoViewFragment photoFragment;

    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        // Send back which item is currently displayed.
        returnIntent.putExtra(PhotoViewFragment.lastViewedItemKey, photoFragment.pager.getCurrentItem());
        // The result is set before finish() so that the caller receives the index.
        setResult(RESULT_OK, returnIntent);
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo_view);

        // Only a fresh start builds the fragment from intent extras, starting at index 0 if none
        // is given. After recreation the restored fragment is found by its tag.
        if (savedInstanceState == null)
        {
            // Adding fragment.
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();

            Intent intent = getIntent();
            photoFragment = PhotoViewFragment.newInstance(intent.getParcelableArrayListExtra(PhotoViewFragment.imageObjsKey), intent.getIntExtra(PhotoViewFragment.imageItemKey, 0));
            trans.add(R.id.fragment_container, photoFragment, PhotoViewFragment.getFragmentName());

            trans.commit();
        }
        else {
            // Getting from fragment manager.
            photoFragment = (PhotoViewFragment)getSupportFragmentManager().findFragmentByTag(PhotoViewFragment.getFragmentName());
        }
    }
}
