public final class TrackComponent {
}
