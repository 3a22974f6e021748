# Stand-in for the IDE host's Jupyter connection: starts a real kernel in the folder given and relays JSON lines,
# requests from stdin, replies and iopub messages to stdout, until the kernel dies or stdin closes.
import asyncio, json, sys
from jupyter_client.manager import AsyncKernelManager


async def pump(channel):
    while True:
        msg = await channel.get_msg()
        print(json.dumps({"msg_type": msg["msg_type"], "parent_id": msg["parent_header"].get("msg_id"),
                          "content": msg["content"]}, default=str), flush=True)


async def relay(kc, channels):
    reader = asyncio.StreamReader()
    await asyncio.get_running_loop().connect_read_pipe(lambda: asyncio.StreamReaderProtocol(reader), sys.stdin)
    while line := await reader.readline():
        request = json.loads(line)
        msg = kc.session.msg(request["msg_type"], request["content"])
        msg["header"]["msg_id"] = request["id"]
        channels[request["channel"]].send(msg)


async def main():
    km = AsyncKernelManager(kernel_name="python3")
    await km.start_kernel(cwd=sys.argv[1])
    kc = km.client()
    kc.start_channels()
    await kc.wait_for_ready()
    channels = {"shell": kc.shell_channel, "control": kc.control_channel, "iopub": kc.iopub_channel}
    for channel in channels.values():
        asyncio.create_task(pump(channel))
    stdin = asyncio.create_task(relay(kc, channels))
    while not stdin.done() and await km.is_alive():
        await asyncio.sleep(0.5)
    if stdin.done():
        await km.shutdown_kernel(now=True)


asyncio.run(main())
