// Stand-in for Forge's Event: carries a result.
package net.minecraftforge.eventbus.api;

public abstract class Event {
    private Result result = Result.DEFAULT;

    public Result getResult() { return result; }

    public void setResult(Result result) { this.result = result; }

    public enum Result { DENY, DEFAULT, ALLOW }
}
