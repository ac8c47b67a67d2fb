package app.elbelio.castlab.api;

/** What a client of ICastService hears back: state, device list and relayed commands. */
oneway interface ICastStateCallback {
    void onStateChanged(String state);
    void onDevicesChanged(String devices);
    void onCommand(String command);
}
