# Stand-in for the Quartus host, written for this project's tests: the simulated board.
#
# The board comes from stubs/board.json (plus the files named in env BTS_STUB_BOARD,
# separated by os.pathsep, whose boards are added on further cables). The state that must
# survive a restart of system-console (programmed design per device, JTAG clock, live
# claims) lives in the state dir: env BTS_STUB_STATE, else stubs/.state/.

import contextlib
import fcntl
import importlib
import json
import os
import sys
import time

STUBS = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))


# ---------------------------------------------------------------- files and state

def state_dir():
    d = os.environ.get('BTS_STUB_STATE') or os.path.join(STUBS, '.state')
    os.makedirs(d, exist_ok=True)
    return d


@contextlib.contextmanager
def locked():
    """Exclusive lock over everything in the state dir."""
    with open(os.path.join(state_dir(), 'lock'), 'a') as f:
        fcntl.flock(f, fcntl.LOCK_EX)
        try:
            yield
        finally:
            fcntl.flock(f, fcntl.LOCK_UN)


def read_json(name, default):
    try:
        with open(os.path.join(state_dir(), name)) as f:
            return json.load(f)
    except (OSError, ValueError):
        return default


def write_json(name, data):
    p = os.path.join(state_dir(), name)
    with open(p + '.tmp', 'w') as f:
        json.dump(data, f, indent=1)
    os.replace(p + '.tmp', p)


def load_state():
    s = read_json('state.json', {})
    s.setdefault('designs', {})
    s.setdefault('jtag_clock', {})
    return s


def board_files():
    files = [os.path.join(STUBS, 'board.json')]
    for p in os.environ.get('BTS_STUB_BOARD', '').split(os.pathsep):
        if p:
            files.append(p if os.path.exists(p) else os.path.join(STUBS, p))
    return files


def load_cables():
    """List of boards (one per cable) in jtagconfig order. Each gets 'cable_name' (the
    JTAG_CABLE_NAME marker) and each device 'path' and 'device_name'."""
    boards = []
    for fn in board_files():
        with open(fn) as f:
            data = json.load(f)
        for b in data.get('boards', []):
            if b.get('enabled', True) is False:
                continue
            b['_dir'] = os.path.dirname(os.path.abspath(fn))
            c = b['cable']
            host = c.get('host', 'localhost')
            b['cable_name'] = c.get('jtag_cable_name') or '%s on %s (%s)' % (c['name'], host, c['port'])
            for d in b['devices']:
                d['device_name'] = '%s@%d#%s' % (d['name'], d['index'], c['port'])
                d['path'] = '/devices/' + d['device_name']
            boards.append(b)
    return boards


def find_device(boards, cable, index):
    """cable: 1-based jtagconfig number or a cable name/port; index: JTAG chain position."""
    b = None
    if str(cable).isdigit():
        if 1 <= int(cable) <= len(boards):
            b = boards[int(cable) - 1]
    else:
        for x in boards:
            if cable in (x['cable']['name'], x['cable']['port'], x['cable_name']) or \
                    '%s [%s]' % (x['cable']['name'], x['cable']['port']) == cable:
                b = x
    if b is None:
        return None, None
    for d in b['devices']:
        if d['index'] == index:
            return b, d
    return b, None


def read_design(path):
    """A stand-in design image is a JSON text file (see image/README.md). Raises OSError or
    ValueError if the file is missing or is not a design image."""
    with open(path) as f:
        d = json.load(f)
    if not isinstance(d, dict) or 'design' not in d:
        raise ValueError('%s is not a stand-in design image' % path)
    return d


def set_design(dev_path, file_path, design):
    with locked():
        s = load_state()
        s['designs'][dev_path] = {'file': os.path.abspath(file_path), 'design': design}
        write_json('state.json', s)


# ---------------------------------------------------------------- claims (shared by servers)

def pid_alive(pid):
    try:
        os.kill(pid, 0)
    except ProcessLookupError:
        return False
    except PermissionError:
        return True
    try:                                    # a zombie has ended too
        with open('/proc/%d/stat' % pid) as f:
            return f.read().rsplit(')', 1)[1].split()[0] != 'Z'
    except (OSError, IndexError):
        return True


def live_claims():
    return [c for c in read_json('claims.json', []) if pid_alive(c['pid'])]


# ---------------------------------------------------------------- the board

class Service:
    def __init__(self, dev, spec):
        self.dev = dev
        self.spec = spec
        self.name = spec['name']
        self.path = dev['path'] + '/' + self.name
        self.type = spec['type']
        self.models = []            # (base, span, model object)

    def markers(self):
        m = {}
        if 'type_name' in self.spec:
            m['TYPE_NAME'] = self.spec['type_name']
        if 'hpath' in self.spec:
            m['FULL_HPATH'] = self.spec['hpath']
        m.update(self.spec.get('markers', {}))
        return m


class Board:
    def __init__(self):
        self.shared = {}
        self.store = {}             # service path -> {byte address: byte}
        self.services = {}          # service path -> Service
        self.cables = []
        self.designs = {}           # device path -> {'file':..., 'design':...}
        self._mtime = None
        self.refresh(force=True)

    # -- helpers for models
    def time(self):
        return time.monotonic()

    def log(self, msg):
        # Not stderr: the Java side never drains it, so a full pipe would block the server.
        try:
            with open(os.path.join(state_dir(), 'server.log'), 'a') as f:
                f.write('%s [%d] %s\n' % (time.strftime('%H:%M:%S'), os.getpid(), msg))
        except OSError:
            pass

    # -- topology
    def refresh(self, force=False):
        """(Re)read board files and programmed designs; rebuild the services of every device
        whose design changed (their registers go back to the design's words)."""
        st = os.path.join(state_dir(), 'state.json')
        try:
            mtime = os.stat(st).st_mtime_ns
        except OSError:
            mtime = None
        if not force and mtime == self._mtime:
            return
        self._mtime = mtime
        with locked():
            state = load_state()
        old = self.designs
        self.cables = load_cables()
        self.designs = {}
        services = {}
        for b in self.cables:
            for d in b['devices']:
                des = state['designs'].get(d['path'])
                if des is None and d.get('image'):
                    f = os.path.join(b['_dir'], d['image'])
                    try:
                        des = {'file': f, 'design': read_design(f)}
                    except (OSError, ValueError) as e:
                        self.log('initial image of %s: %s' % (d['path'], e))
                self.designs[d['path']] = des
                keep = not force and old.get(d['path']) == des
                for svc in self.build_services(d, des):
                    if keep and svc.path in self.services:
                        services[svc.path] = self.services[svc.path]
                    else:
                        services[svc.path] = svc
                        self.reset_service(svc)
        self.services = services

    def build_services(self, dev, des):
        specs, order = {}, []
        layers = [dev.get('services', [])]
        if des:
            layers.append(des['design'].get('services', []))
        for layer in layers:
            for sp in layer:
                if sp['name'] in specs:       # a design adds words/models to a board service
                    base = dict(specs[sp['name']])
                    regs = dict(base.get('registers', {}))
                    regs.update(sp.get('registers', {}))
                    base.update(sp)
                    base['registers'] = regs
                    specs[sp['name']] = base
                else:
                    specs[sp['name']] = sp
                    order.append(sp['name'])
        return [Service(dev, specs[n]) for n in order if 'type' in specs[n]]

    def reset_service(self, svc):
        mem = {}
        for a, w in svc.spec.get('registers', {}).items():
            a, w = int(str(a), 0), int(str(w), 0) & 0xffffffff
            for k in range(4):
                mem[a + k] = (w >> (8 * k)) & 0xff
        self.store[svc.path] = mem
        svc.models = []
        specs = []
        if 'model' in svc.spec:
            specs.append(dict(svc.spec, base=0, span=1 << 64))
        specs += [dict(m) for m in svc.spec.get('models', [])]
        for m in specs:
            m['service_path'] = svc.path
            try:
                mod = importlib.import_module('sim.models.' + m['model'])
                obj = mod.Model(m, self)
            except Exception as e:          # a broken model must not take the server down
                self.log('model %s on %s: %r' % (m.get('model'), svc.path, e))
                continue
            svc.models.append((int(str(m.get('base', 0)), 0), int(str(m.get('span', 1 << 64)), 0), obj))

    def devices(self):
        return [d for b in self.cables for d in b['devices']]

    def device(self, path):
        for b in self.cables:
            for d in b['devices']:
                if d['path'] == path:
                    return b, d
        return None, None

    def device_markers(self, path):
        b, d = self.device(path)
        m = {'JTAG_CABLE_NAME': b['cable_name'], 'DEVICE_NAME': d['device_name'],
             'DEVICE_ID': d.get('idcode', ''), 'TYPE_NAME': 'device'}
        m.update(d.get('markers', {}))
        return m

    # -- plain register store (bytes, little-endian)
    def store_read(self, path, addr, width):
        mem = self.store.setdefault(path, {})
        return sum(mem.get(addr + k, 0) << (8 * k) for k in range(width // 8))

    def store_write(self, path, addr, value, width):
        mem = self.store.setdefault(path, {})
        for k in range(width // 8):
            mem[addr + k] = (value >> (8 * k)) & 0xff

    # -- access through models
    def read(self, svc, addr, width):
        for base, span, m in svc.models:
            if base <= addr < base + span and hasattr(m, 'read'):
                v = m.read(addr - base, width)
                if v is not None:
                    return int(v) & ((1 << width) - 1)
        return self.store_read(svc.path, addr, width)

    def write(self, svc, addr, value, width):
        value &= (1 << width) - 1
        for base, span, m in svc.models:
            if base <= addr < base + span and hasattr(m, 'write'):
                if m.write(addr - base, value, width):
                    return
        self.store_write(svc.path, addr, value, width)

    def command(self, svc, name, args):
        for _, _, m in svc.models:
            if hasattr(m, 'command'):
                r = m.command(name, list(args))
                if r is not None:
                    return str(r)
        return None
