package jp.selmetia.app.Selmetia0161.Garbage;

import jp.selmetia.app.Selmetia0161.R;

/**
 * Modal telling that the set is complete. Both buttons return to the title, the collection
 * button also having the title open the collection.
 */
public class GameCompleteFragment extends GameModalFragment {
    @Override
    int text() {
        return R.string.ゲームのコンプリート;
    }

    @Override
    String actionImage() {
        return "image:b02";
    }

    @Override
    void onButton(int id) {
        if (id == R.id.button01) {
            mainActivity.openCollection = true;
        }
        mainActivity.changeMainFragment(mainActivity.menuCode);
    }
}
