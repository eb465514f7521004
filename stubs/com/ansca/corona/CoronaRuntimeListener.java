// Stand-in of Corona's CoronaRuntimeListener (runtime life-cycle events) for this project.
package com.ansca.corona;

public interface CoronaRuntimeListener {
    void onLoaded(CoronaRuntime runtime);
    void onStarted(CoronaRuntime runtime);
    void onSuspended(CoronaRuntime runtime);
    void onResumed(CoronaRuntime runtime);
    void onExiting(CoronaRuntime runtime);
}
