// the player profile that the paged thumbnails of variant 8 compare their rows with
final class Profile
{
	int selectedIndex;
}
