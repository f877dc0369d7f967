# Stand-in for the Quartus host, written for this project's tests: the system-console
# command set the Java side uses, evaluated against the simulated board (sim.board).

import itertools
import os
import threading

from sim import board as bd
from sim.tcl import TclError, parse_words, split_list, make_list, parse_int

BIG_LOCK = threading.Lock()          # one command at a time across all connections
_ids = itertools.count(1)

SERVICE_TYPES = ('master', 'slave', 'sld', 'data_pattern_checker', 'data_pattern_generator',
                 'loopback', 'io_bus', 'issp', 'processor', 'jtag_debug', 'bytestream',
                 'packet', 'monitor', 'design', 'marker', 'device')


class Server:
    """State of one system-console process."""

    def __init__(self):
        self.board = bd.Board()
        self.claims = {}             # claimed path -> {'service': Service, 'type': str}
        self.loaded = {}             # '/designs/<name>' -> design dict
        self.links = {}              # device path -> design path
        self.pid = os.getpid()


class Session:
    """One client connection: evaluates command lines."""

    def __init__(self, server):
        self.srv = server
        self.vars = {}

    # ---------------------------------------------------------------- evaluation
    def eval_line(self, line):
        """Returns (ok, text)."""
        with BIG_LOCK:
            try:
                return True, self.eval(line)
            except TclError as e:
                return False, str(e)
            except Exception as e:          # keep serving whatever happens
                return False, 'internal error: %r' % (e,)

    def eval(self, script):
        result = ''
        for cmd in _split_commands(script):
            words = parse_words(cmd, subst=self.eval, var=self._var)
            if words:
                result = self.call(words)
        return result

    def _var(self, name):
        if name not in self.vars:
            raise TclError('can\'t read "%s": no such variable' % name)
        return self.vars[name]

    def call(self, words):
        name, args = words[0], words[1:]
        self.srv.board.refresh()
        f = getattr(self, 'c_' + name, None)
        if f is None:
            fam = name.split('_')[0]
            if fam in ('loopback', 'issp', 'sld') or name.startswith('data_pattern_'):
                return self.service_command(name, args)
            raise TclError('invalid command name "%s"' % name)
        return f(args)

    # ---------------------------------------------------------------- helpers
    def need(self, args, n, usage):
        if len(args) < n:
            raise TclError('wrong # args: should be "%s"' % usage)

    def claimed(self, path, types=None):
        c = self.srv.claims.get(path)
        if c is None:
            raise TclError('invalid service path "%s": not a claimed service' % path)
        svc = self.srv.board.services.get(c['service'].path)
        if svc is None:
            raise TclError('service %s no longer exists' % path)
        if types and c['type'] not in types:
            raise TclError('service %s is of type %s' % (path, c['type']))
        return svc

    # ---------------------------------------------------------------- Tcl basics
    def c_set(self, a):
        self.need(a, 1, 'set varName ?newValue?')
        if len(a) > 1:
            self.vars[a[0]] = a[1]
        return self._var(a[0])

    def c_lindex(self, a):
        self.need(a, 1, 'lindex list ?index ...?')
        v = a[0]
        for i in a[1:]:
            lst = split_list(v)
            k = len(lst) - 1 if i == 'end' else parse_int(i)
            v = lst[k] if 0 <= k < len(lst) else ''
        return v

    def c_llength(self, a):
        self.need(a, 1, 'llength list')
        return str(len(split_list(a[0])))

    def c_list(self, a):
        return make_list(a)

    def c_puts(self, a):
        return ''

    # ---------------------------------------------------------------- discovery
    def c_refresh_connections(self, a):
        self.srv.board.refresh(force=False)
        return ''

    def c_get_service_types(self, a):
        return make_list(SERVICE_TYPES)

    def c_get_service_paths(self, a):
        device = type_name = None
        rest = []
        i = 0
        while i < len(a):
            if a[i] in ('-device', '-type', '-hpath') and i + 1 < len(a):
                if a[i] == '-device':
                    device = a[i + 1]
                elif a[i] == '-type':
                    type_name = a[i + 1]
                i += 2
            else:
                rest.append(a[i])
                i += 1
        if len(rest) != 1:
            raise TclError('wrong # args: should be "get_service_paths ?-device path? '
                           '?-type type_name? service_type"')
        stype = rest[0]
        b = self.srv.board
        if stype == 'device':
            return make_list(d['path'] for d in b.devices())
        if device is not None and b.device(device)[1] is None:
            raise TclError('invalid device path "%s"' % device)
        out = []
        for svc in b.services.values():
            if svc.type != stype:
                continue
            if device is not None and svc.dev['path'] != device:
                continue
            if type_name is not None and svc.markers().get('TYPE_NAME') != type_name:
                continue
            out.append(svc.path)
        return make_list(out)

    def c_marker_get_info(self, a):
        self.need(a, 1, 'marker_get_info path')
        b = self.srv.board
        p = a[0]
        if p in self.srv.claims:
            p = self.srv.claims[p]['service'].path
        if b.device(p)[1] is not None:
            m = b.device_markers(p)
        elif p in b.services:
            m = b.services[p].markers()
        else:
            raise TclError('invalid path "%s"' % a[0])
        return make_list(x for kv in m.items() for x in kv)

    def c_marker_get_assignments(self, a):
        return self.c_marker_get_info(a)

    # ---------------------------------------------------------------- claims
    def c_claim_service(self, a):
        self.need(a, 3, 'claim_service service_type service_path claim_group ?claims?')
        stype, path = a[0], a[1]
        svc = self.srv.board.services.get(path)
        if svc is None:
            raise TclError('invalid service path "%s"' % path)
        if svc.type != stype:
            raise TclError('service %s is of type %s, not %s' % (path, svc.type, stype))
        ranges = []
        if len(a) > 3:
            for item in split_list(a[3]):
                f = split_list(item)
                if len(f) != 3:
                    raise TclError('bad claim "%s": expected {address size mode}' % item)
                mode = f[2].upper()
                if mode not in ('READONLY', 'READWRITE', 'EXCLUSIVE'):
                    raise TclError('bad claim mode "%s"' % f[2])
                ranges.append((parse_int(f[0]) & 0xffffffff, parse_int(f[1]), mode))
        claimed = '/channels/local/%d/%s_%d' % (self.srv.pid, stype, next(_ids))
        with bd.locked():
            live = bd.live_claims()
            for base, size, mode in ranges:
                for c in live:
                    if c['service'] != path or c['size'] <= 0 or size <= 0:
                        continue
                    overlap = base < c['base'] + c['size'] and c['base'] < base + size
                    if overlap and 'EXCLUSIVE' in (mode, c['mode']):
                        raise TclError('cannot claim 0x%08x..0x%08x %s of %s: it overlaps the %s '
                                       'claim held by process %d' % (
                                           base, base + size - 1, mode, path, c['mode'], c['pid']))
            for base, size, mode in ranges or [(0, 0, 'READWRITE')]:
                live.append({'pid': self.srv.pid, 'claim': claimed, 'service': path,
                             'base': base, 'size': size, 'mode': mode})
            bd.write_json('claims.json', live)
        self.srv.claims[claimed] = {'service': svc, 'type': stype}
        return claimed

    def c_close_service(self, a):
        self.need(a, 2, 'close_service service_type claimed_path')
        if a[1] not in self.srv.claims:
            raise TclError('invalid service path "%s": not a claimed service' % a[1])
        del self.srv.claims[a[1]]
        with bd.locked():
            bd.write_json('claims.json', [c for c in bd.live_claims() if c['claim'] != a[1]])
        return ''

    def c_get_claimed_services(self, a):
        return make_list(self.srv.claims)

    # ---------------------------------------------------------------- memory access
    def _read(self, a, width, usage):
        self.need(a, 3, usage)
        svc = self.claimed(a[0], ('master', 'slave'))
        addr, count = parse_int(a[1]) & 0xffffffff, parse_int(a[2])
        step = width // 8
        fmt = '0x%%0%dx' % (width // 4)
        return ' '.join(fmt % self.srv.board.read(svc, (addr + k * step) & 0xffffffff, width)
                        for k in range(count))

    def _write(self, a, width, usage):
        self.need(a, 3, usage)
        svc = self.claimed(a[0], ('master', 'slave'))
        addr = parse_int(a[1]) & 0xffffffff
        values = [parse_int(v) for v in split_list(a[2])]
        for k, v in enumerate(values):
            self.srv.board.write(svc, (addr + k * width // 8) & 0xffffffff, v, width)
        return ''

    def c_master_read_8(self, a):
        return self._read(a, 8, 'master_read_8 service_path address size')

    def c_master_read_16(self, a):
        return self._read(a, 16, 'master_read_16 service_path address size')

    def c_master_read_32(self, a):
        return self._read(a, 32, 'master_read_32 service_path address size')

    def c_master_write_8(self, a):
        return self._write(a, 8, 'master_write_8 service_path address values')

    def c_master_write_16(self, a):
        return self._write(a, 16, 'master_write_16 service_path address values')

    def c_master_write_32(self, a):
        return self._write(a, 32, 'master_write_32 service_path address values')

    # ---------------------------------------------------------------- other services
    def c_io_bus_access(self, a):
        return self.service_command('io_bus_access', a)

    def service_command(self, name, a):
        self.need(a, 1, '%s service_path ?args?' % name)
        fam = 'data_pattern_generator' if name.startswith('data_pattern_generator') else \
            'data_pattern_checker' if name.startswith('data_pattern_checker') else \
            'io_bus' if name == 'io_bus_access' else name.split('_')[0]
        svc = self.claimed(a[0], (fam,))
        b = self.srv.board
        r = b.command(svc, name, a[1:])
        if r is not None:
            return r
        return default_service_command(b, svc, name, a[1:])

    # ---------------------------------------------------------------- designs
    def c_design_load(self, a):
        self.need(a, 1, 'design_load path')
        try:
            des = bd.read_design(a[0])
        except (OSError, ValueError) as e:
            raise TclError('design_load: cannot load %s: %s' % (a[0], e))
        dpath = '/designs/' + os.path.basename(a[0].rstrip('/'))
        self.srv.loaded[dpath] = des
        return dpath

    def c_design_link(self, a):
        self.need(a, 2, 'design_link design_path device_path')
        des = self.srv.loaded.get(a[0])
        if des is None:
            raise TclError('invalid design path "%s"' % a[0])
        b = self.srv.board
        if b.device(a[1])[1] is None:
            raise TclError('invalid device path "%s"' % a[1])
        cur = b.designs.get(a[1])
        if cur is None or cur['design'].get('design') != des.get('design'):
            raise TclError('design %s (%s) does not match the design running on %s (%s)' % (
                a[0], des.get('design'), a[1], cur and cur['design'].get('design')))
        self.srv.links[a[1]] = a[0]
        return ''

    def c_device_get_design(self, a):
        self.need(a, 1, 'device_get_design device_path')
        if self.srv.board.device(a[0])[1] is None:
            raise TclError('invalid device path "%s"' % a[0])
        return self.srv.links.get(a[0], '')


def default_service_command(b, svc, name, args):
    """What loopback/data pattern/ISSP/SLD/io_bus commands do on a service without a model
    that handles them: setters are accepted, getters read the register store."""
    p = svc.path
    if name == 'issp_read_probe_data':
        return '0x%08x' % b.store_read(p, 0, 32)
    if name == 'issp_write_source_data':
        b.store_write(p, 4, parse_int(args[0]) if args else 0, 32)
        return ''
    if name == 'issp_read_source_data':
        return '0x%08x' % b.store_read(p, 4, 32)
    if name == 'issp_get_instance_info':
        m = svc.markers()
        return make_list(['instance_index', m.get('INSTANCE_INDEX', '0'), 'source_width',
                          m.get('SOURCE_WIDTH', '32'), 'probe_width', m.get('PROBE_WIDTH', '32')])
    if name == 'sld_access_ir':
        return '0x%02x' % b.store_read(p, 0x1000, 8)
    if name == 'sld_access_dr':
        n = (parse_int(args[0]) + 7) // 8 if args else 0
        return ' '.join('0x%02x' % b.store_read(p, k, 8) for k in range(n))
    if name == 'io_bus_access':
        if len(args) >= 3 and len(split_list(args[1])) <= 1 and parse_int(args[2]) > 0:
            base = (parse_int(args[0]) << 8) + parse_int(args[1])
            return make_list('0x%02x' % b.store_read(p, base + k, 8) for k in range(parse_int(args[2])))
        if len(args) >= 2:
            base = parse_int(args[0]) << 8
            for k, v in enumerate(split_list(args[1])):
                b.store_write(p, base + k, parse_int(v), 8)
        return ''
    if name == 'loopback_get':
        return '0'
    if name in ('data_pattern_checker_get_data',):
        return '0 0'
    if name.endswith('_get_pattern'):
        return svc.spec.get('pattern', 'PRBS7')
    if name.endswith(('_is_locked', '_check_status')):
        return '0'
    return ''


def _split_commands(script):
    """Split on newlines and semicolons outside braces, quotes and brackets."""
    out, cur, depth, quote, i = [], [], 0, False, 0
    while i < len(script):
        c = script[i]
        if c == '\\' and i + 1 < len(script):
            cur.append(script[i:i + 2])
            i += 2
            continue
        if c == '"' and depth == 0:
            quote = not quote
        elif c in '{[' and not quote:
            depth += 1
        elif c in '}]' and not quote:
            depth -= 1
        if c in ';\n' and depth <= 0 and not quote:
            out.append(''.join(cur))
            cur = []
        else:
            cur.append(c)
        i += 1
    out.append(''.join(cur))
    return out
