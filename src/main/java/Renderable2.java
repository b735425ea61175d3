// Marks the game's drawable parts; nothing calls a member on it.
public interface Renderable2 {
}
