public final class Quest {
    public int id;
    public boolean reported;
    public boolean completed;
    public boolean visible;
}
