// Stand-in of Firebase Auth's AuthResult for this project: the result type of its sign-in Tasks.
package com.google.firebase.auth;

public interface AuthResult {
}
