package jp.selmetia.app.Selmetia0161.Garbage;

import jp.selmetia.app.Selmetia0161.R;

/**
 * Modal with the game's rules and a close button.
 */
public class GameHowToFragment extends GameModalFragment {
    @Override
    int text() {
        return R.string.ゲームの遊び方;
    }
}
