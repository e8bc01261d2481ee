// the resource number of each music track, read from "/<id>.mid"; -1 is no track
interface MusicIds
{
	int[] ids = {0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1, 25, -1, -1, -1, -1, -1, -1, -1, -1};
}
