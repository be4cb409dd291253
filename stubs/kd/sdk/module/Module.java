// Stand-in for the host platform's SDK module type.
package kd.sdk.module;

public interface Module {
}
