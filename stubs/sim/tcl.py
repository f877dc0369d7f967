# Stand-in for the Quartus host, written for this project's tests: a small Tcl word and list
# reader/writer, and the reply escaping that the Java ClientLib.unquote reads.

class TclError(Exception):
    pass


_BACKSLASH = {'n': '\n', 't': '\t', 'r': '\r', 'a': '\a', 'b': '\b', 'f': '\f', 'v': '\v'}


def _backslash(s, i):
    """s[i] == '\\'. Returns (text, next index)."""
    if i + 1 >= len(s):
        return '\\', i + 1
    c = s[i + 1]
    if c in _BACKSLASH:
        return _BACKSLASH[c], i + 2
    if c == 'u' or c == 'x':
        j, n = i + 2, 4 if c == 'u' else 2
        k = j
        while k < len(s) and k < j + n and s[k] in '0123456789abcdefABCDEF':
            k += 1
        if k > j:
            return chr(int(s[j:k], 16)), k
        return c, i + 2
    if c == '\n':
        j = i + 2
        while j < len(s) and s[j] in ' \t':
            j += 1
        return ' ', j
    return c, i + 2


def _match(s, i, open_c, close_c, what):
    """s[i] == open_c; index just after the matching close_c."""
    depth, j = 0, i
    while j < len(s):
        c = s[j]
        if c == '\\':
            j += 2
            continue
        if c == open_c:
            depth += 1
        elif c == close_c:
            depth -= 1
            if depth == 0:
                return j + 1
        j += 1
    raise TclError('missing ' + what)


def parse_words(s, subst=None, var=None):
    """Split one Tcl command into words. subst(script) evaluates [..], var(name) reads $name;
    when they are None (list parsing) brackets and dollars stay literal."""
    words, i, n = [], 0, len(s)
    while True:
        while i < n and s[i] in ' \t\r\n':
            i += 1
        if i >= n:
            return words
        if s[i] == '{':
            j = _match(s, i, '{', '}', 'close-brace')
            if j < n and s[j] not in ' \t\r\n':
                raise TclError('extra characters after close-brace')
            words.append(s[i + 1:j - 1])
            i = j
            continue
        quoted = s[i] == '"'
        if quoted:
            i += 1
        out = []
        while i < n:
            c = s[i]
            if quoted and c == '"':
                i += 1
                if i < n and s[i] not in ' \t\r\n':
                    raise TclError('extra characters after close-quote')
                break
            if not quoted and c in ' \t\r\n':
                break
            if c == '\\':
                t, i = _backslash(s, i)
                out.append(t)
            elif c == '[' and subst is not None:
                j = _match(s, i, '[', ']', 'close-bracket')
                out.append(subst(s[i + 1:j - 1]))
                i = j
            elif c == '$' and var is not None and i + 1 < n and (s[i + 1].isalnum() or s[i + 1] in '_{'):
                if s[i + 1] == '{':
                    j = s.index('}', i + 2)
                    name, i = s[i + 2:j], j + 1
                else:
                    j = i + 1
                    while j < n and (s[j].isalnum() or s[j] == '_'):
                        j += 1
                    name, i = s[i + 1:j], j
                out.append(var(name))
            else:
                out.append(c)
                i += 1
        else:
            if quoted:
                raise TclError('missing "')
        words.append(''.join(out))


def split_list(s):
    """Tcl list -> Python list of strings."""
    return parse_words(s)


def quote_element(e):
    """One Tcl list element."""
    e = str(e)
    if e == '':
        return '{}'
    if not any(c in e for c in ' \t\r\n{}[]$"\\;') and not e.startswith('#'):
        return e
    try:
        if _match('{' + e + '}', 0, '{', '}', 'close-brace') == len(e) + 2 and not e.endswith('\\'):
            return '{' + e + '}'
    except TclError:
        pass
    return ''.join('\\' + c if c in ' \t{}[]$"\\;#' else c.replace('\n', '\\n') for c in e)


def make_list(items):
    return ' '.join(quote_element(x) for x in items)


def escape_reply(text):
    """Inner text of  return "..."  as ClientLib.unquote reads it."""
    out = []
    for c in text:
        o = ord(c)
        if c in '{}"[$\\':
            out.append('\\' + c)
        elif c == '\n':
            out.append('\\n')
        elif c == '\r':
            out.append('\\r')
        elif 0x20 <= o <= 0x7e:
            out.append(c)
        elif o > 0xffff:
            o -= 0x10000
            out.append('\\u%04x\\u%04x' % (0xd800 + (o >> 10), 0xdc00 + (o & 0x3ff)))
        else:
            out.append('\\u%04x' % o)
    return ''.join(out)


def parse_int(s):
    """Tcl-style integer: decimal, 0x.., 0o.., 0b..; optional sign."""
    t = str(s).strip().lower()
    neg = t.startswith('-')
    if t[:1] in '+-':
        t = t[1:]
    try:
        if t.startswith('0x'):
            v = int(t[2:], 16)
        elif t.startswith('0o'):
            v = int(t[2:], 8)
        elif t.startswith('0b'):
            v = int(t[2:], 2)
        else:
            v = int(t, 10)
    except ValueError:
        raise TclError('expected integer but got "%s"' % s)
    return -v if neg else v
