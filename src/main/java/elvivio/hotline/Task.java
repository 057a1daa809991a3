package elvivio.hotline;

import elvivio.utils.CommonDataType;

/** A request sent to the server: its transaction type and where its reply goes */
public class Task
{
	int type;
	CommonDataType cdt;

	public Task(int type, CommonDataType cdt)
	{
		this.type = type;
		this.cdt = cdt;
	}

	public int getType()
	{
		return type;
	}

	public CommonDataType getCDT()
	{
		return cdt;
	}
}
