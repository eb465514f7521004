// Stand-in of Corona's CoronaRuntimeTask (work run with the runtime) for this project.
package com.ansca.corona;

public interface CoronaRuntimeTask {
    void executeUsing(CoronaRuntime runtime);
}
