// constants shared by the game's parts
interface Component
{
	// The bonus of stat 3 in game mode 1, from an additional value of 38 up.
	int[] bonusTable = {100, 80, 60, 50, 40, 30, 20, 10};
}
