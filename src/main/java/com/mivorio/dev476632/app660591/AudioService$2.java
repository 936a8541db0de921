package com.mivorio.dev476632.app660591;

final class AudioService$2 {
    static final int[] $SwitchMap$com$mivorio$dev476632$app660591$PlaylistManagerStatus;

    static {
        $SwitchMap$com$mivorio$dev476632$app660591$PlaylistManagerStatus = new int[PlaylistManagerStatus.values().length];
        try {
            $SwitchMap$com$mivorio$dev476632$app660591$PlaylistManagerStatus[PlaylistManagerStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$mivorio$dev476632$app660591$PlaylistManagerStatus[PlaylistManagerStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e2) {
        }
        try {
            $SwitchMap$com$mivorio$dev476632$app660591$PlaylistManagerStatus[PlaylistManagerStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e3) {
        }
    }
}
